/*
 * Routes a second-channel delivery request by its username parameter. A user handled locally, or
 * by no known source, goes to the subclass's writeLocal with no session. A user handled only by a
 * peer gets the text -1.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.peer.PeerAuth;
import com.dalrevel.pinsafe.server.user.LocalAuth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base implementation for the old agent second channel delivery servlets
 */
public abstract class AbstractDcServlet extends AbstractPinsafeServlet {

    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractPinsafeServlet#processRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // With no username parameter, nothing is written to the response.
        if (request.getParameter("username") != null) {
            String username = request.getParameter("username");

            // The local check comes first, so a user known both locally and to a peer is served
            // locally.
            if (LocalAuth.handlesUser(username, null, false)) {
                writeLocal(request, response, username, null);
            } else if (PeerAuth.handlesUser(username)) {
                writeText(response, "-1");
            } else {
                writeLocal(request, response, username, null);
            }
        }
    }

    /**
     * Every branch here calls this with a null session.
     */
    protected abstract void writeLocal(HttpServletRequest request, HttpServletResponse response, String name, AuthenticationSession sesh) throws IOException;
}
