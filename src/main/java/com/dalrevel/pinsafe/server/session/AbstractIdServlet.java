package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base implementation for the old agent servlet that used ID instead of username / sessions.
 */
public abstract class AbstractIdServlet extends AbstractPinsafeServlet {

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractIdServlet.class);

    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractPinsafeServlet#processRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The id finds the user's stored auth record. Without an id, the response is still
        // written, with no user and no session.
        String id = request.getParameter("id");

        if (id != null) {
            LocalAuth auth;

            if ((auth = LocalAuth.authForUnique(id)) != null) {
                String u = auth.getUsername();

                // A session starts only when the fingerprint computed from this request equals the
                // stored one. On a mismatch, a response without a session is still written.
                if (auth.fingerprint(request).equals(auth.getFingerprint())) {
                    AuthenticationSession s = auth.sessionStart(request.getRemoteAddr(), null);

                    if (s != null) {
                        LOGGER.info("LOG_SESSION_START_PASS", u);
                    } else {
                        LOGGER.info("LOG_SESSION_START_ERROR", u, LanguageStore.getPhrase(auth.getError()));
                    }

                    // A response goes out even when sessionStart returned null, and writeLocal
                    // then falls back to a freshly generated string.
                    writeLocal(request, response, u, s);
                } else {
                    LOGGER.info("LOG_SESSION_START_ERROR", u, LanguageStore.getPhrase("FINGERPRINTS_DONT_MATCH"));
                    writeLocal(request, response, u, null);
                }
            } else {
                // This logs the username parameter, not the id that failed to match.
                LOGGER.info("AGENT_ERROR_REPROVISION", request.getParameter("username"));
                writeLocal(request, response, null, null);
            }
        } else {
            LOGGER.info("LOG_ID_MISSING");
            writeLocal(request, response, null, null);
        }
    }

    /**
     * @param request The servlet request
     * @param response A servlet response
     * @param sesh A session to deliver the challenge for
     * @param username The username presented on the request
     * @throws IOException An error occurred writing the response
     */
    private void writeLocal(HttpServletRequest request, HttpServletResponse response, String username, AuthenticationSession sesh) throws IOException {
        boolean pinless = false;
        String securityString = null;

        // Only an undelivered session's string is used. Marking it DUAL and saving it makes
        // isDelivered true, so a repeat request gets a new string that is not tied to the session.
        if (sesh != null && !sesh.isDelivered()) {
            securityString = sesh.getSecurityString();
            sesh.setDeliveryChannel(AuthenticationChannel.DUAL);
            SessionQueue.updateSession(sesh);
            pinless = sesh.isPinless();
        }

        // With no session string, a new one is generated so the response always carries content.
        // Pinless comes from the user's rights, or from Utility.isPinless when no user record is
        // found.
        if (securityString == null || securityString.length() == 0) {
            PINsafeUser d = ModeManager.getMode().getUser(username);

            if (d != null) {
                try {
                    pinless = d.getRights().contains(UserRight.PINLESS);
                } finally {
                    // The user record is closed even if reading its rights throws.
                    d.close();
                }
            } else {
                pinless = Utility.isPinless(username);
            }

            securityString = Config.getSsg().create(pinless);
        }

        deliverLocal(response, securityString, pinless);
    }

    /**
     * Delivers a security string via whatever mechanism was specified on the original request.
     *
     * @param r The servlet response to use, may be used to write directly
     * @param securityString The security string to deliver
     * @param pinless Is the user using OTC service
     * @throws IOException An error occured writing the response
     */
    protected abstract void deliverLocal(HttpServletResponse r, String securityString, boolean pinless) throws IOException;
}
