package com.dalrevel.pinsafe.server.session;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves a security string image for a session by its id.
 */
public class ImageById extends AbstractIdServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Returns a security string image on the local server.
     *
     * @param response the HTTP servlet response
     * @param securityString the security string to render
     * @param pinless true if the image is for a pinless user
     * @throws java.io.IOException if an I/O error occurs
     */
    @Override
    protected void deliverLocal(HttpServletResponse response, String securityString, boolean pinless) throws IOException {
        this.returnImage(response, securityString, pinless);
    }
}
