/*
 * Returns the one-time code of an authentication session as a small XML document, found in
 * SessionQueue by the "sessionid" request parameter. doGet does all the work, doPost hands off to
 * it, and processRequest is overridden with an empty body. Cross-origin headers taken from the
 * server's dualchannel configuration are added before the body is written.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the current OTC for the authentication session specified by sessionId.
 */
public class GETOtc extends AbstractPinsafeServlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Override this method as the OTC checks are already handled correctly in doGet
    }

    @Override
    protected void writeError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Errors come back as the localized "pinsafe_unavailable" phrase in plain text, not in the
        // XML format of a normal reply.
        this.writeText(response, LanguageStore.getPhrase("pinsafe_unavailable"));
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Starts as an empty string, so a missing or blank id or an unknown session still gives an
        // empty code element rather than the text "null".
        String oneTimeCode = "", sessionID;
        AuthenticationSession sesh;

        sessionID = request.getParameter("sessionid");

        if (sessionID != null && !"".equals(sessionID)) {
            sesh = (AuthenticationSession) SessionQueue.getSessionById(sessionID);
            if (sesh != null) {
                oneTimeCode = sesh.getOtc();
            }
        }

        response.setContentType("text/xml");
        // Headers must be set before the writer starts the body, since headers added after the
        // response is committed do not reach the client.
        this.addDomainAllowedToResponse(response);
        PrintWriter responseWriter = response.getWriter();
        responseWriter.print("<?xml version='1.0' encoding='ISO-8859-1'?>");
        responseWriter.print("<getotcresponse>");
        responseWriter.print("<code>" + oneTimeCode + "</code>");
        responseWriter.print("<verificationmode>" + MessageDispatcher.getInstance().getMode() + "</verificationmode>");
        responseWriter.print("</getotcresponse>");
    }

    protected void addDomainAllowedToResponse(HttpServletResponse response) {
        ConfigurationGroup groupDualChannel = ConfigurationStore.getSection("server").registerGroup("dualchannel");

        String domainsAllowed = groupDualChannel.getString("corsdomainallowed");

        // An empty value means no cross-origin headers are sent; otherwise the configured string
        // is sent unchanged as the allowed origin.
        if (!domainsAllowed.isEmpty()) {
            response.addHeader("Access-Control-Allow-Origin", domainsAllowed);
            response.addHeader("Access-Control-Allow-Methods", "GET,PUT,POST,DELETE");
            response.addHeader("Access-Control-Allow-Headers", "Content-Type");
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A POST gets the same reply as a GET.
        this.doGet(request, response);
    }
}
