/*
 * Sends the pending security string of an authentication session to the user over their
 * dual-channel transport, but only once the supplied password checks out. GET is refused.
 * writeLocal does the work when the session is held on this server. The two writePeer overloads
 * pass the request to a peer server instead: one finds the peer by username, the other uses the
 * peer named in a PeerSession. writeLocal reads the static dualChannelGroup, registered once at
 * class load, to decide whether on-demand sending is enabled and whether to answer with a
 * confirmation image.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Sends a dual-channel security string or one-time code message after the user's password has been checked.
 */
public class DCPMessage extends DCMessage {

    /**
     * Holds the dual-channel settings under the server section; writeLocal reads its ondemand,
     * messageondemand and dcimage keys.
     */
    private static ConfigurationGroup dualChannelGroup;

    /**
     * The PINsafe logger.
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCPMessage.class);

    static {
        // Runs once when the class loads, so every request shares the same group object.
        dualChannelGroup = ConfigurationStore.getSection("server").registerGroup("dualchannel");
    }

    public DCPMessage() {
        super();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF8");
        // The remote address goes onto the log4j nested diagnostic context so any log lines for
        // this request carry it, and it is cleared again just below.
        NDC.push(request.getRemoteAddr());
        // GET always gets 405 Method Not Allowed.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        NDC.clear();
    }

    @Override
    protected void writeLocal(HttpServletRequest request, HttpServletResponse response, String username,
            AuthenticationSession sesh) throws IOException {
        PINsafeMessage message;
        boolean success;
        String attribute, password, securityString;
        StringTuple transport;
        PINsafeUser userData;
        // success becomes true only once user data is found, and each later failure sets it back,
        // so the finally block knows whether to answer 401.
        success = false;
        userData = null;
        securityString = null;
        try {
            // Either on-demand flag enables sending. With both off the method logs and returns,
            // but the finally block still runs: no user was loaded, the image may still be
            // returned, and success is false, so 401 is set.
            if (dualChannelGroup.getBoolean("ondemand") || dualChannelGroup.getBoolean("messageondemand")) {
                // A string that was already delivered is not sent again: securityString stays
                // null, which leads to the "Unable to retrieve security string" branch after the
                // password check.
                if (sesh != null && sesh.isDelivered() == false) {
                    securityString = sesh.getSecurityString();
                }
                password = request.getParameter("password");
                // A missing password parameter is checked as an empty string rather than passed on
                // as null.
                if (password == null) {
                    password = "";
                }
                LocalAuth auth = null;
                Set<String> altNames = this.getAllowedUsernames();
                // When alternative username attributes are allowed they are tried first; a null
                // result falls back to lookup by plain username.
                if (altNames != null && altNames.size() > 0) {
                    auth = LocalAuth.authForUserByAttributes(username, altNames);
                }
                if (auth == null) {
                    auth = LocalAuth.authForUser(username);
                }
                if (auth != null) {
                    // User data is loaded only if an authenticator was found, so a null auth ends
                    // in the "Unable to retrieve data" branch.
                    userData = ModeManager.getMode().getUser(username);
                }
                if (userData != null) {
                    success = true;
                    if (auth.checkPassword(userData, password, true)) {
                        // An empty string counts as missing. sesh is non-null here because
                        // securityString is only set when sesh exists.
                        if (securityString != null && securityString.length() > 0) {
                            // The session is marked as delivered over the dual channel and saved
                            // through SessionQueue before the message is built.
                            sesh.setDeliveryChannel(AuthenticationChannel.DUAL);
                            SessionQueue.updateSession(sesh);
                            transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
                            if (transport != null) { // Ensure a transport has already been defined for a user
                                // The second value of the transport tuple becomes the message's
                                // destination attribute.
                                attribute = transport.b();
                                // Four message types are possible. Pinless sessions get one-time
                                // codes and the rest get security strings, and a non-empty session
                                // context picks the Context variant that carries it. Each one
                                // increments the user's message count.
                                if (sesh.isPinless()) {
                                    if (sesh.getSessionContext().length() > 0) {
                                        message = new ContextOneTimeCodesMessage(username, attribute,
                                                new String[]{securityString}, userData.incAndGetMsgCount(), sesh.getSessionContext());
                                    } else {
                                        message = new OneTimeCodesMessage(username, attribute,
                                                new String[]{securityString}, userData.incAndGetMsgCount());
                                    }
                                } else {
                                    if (sesh.getSessionContext().length() > 0) {
                                        message = new ContextSecurityStringsMessage(username, attribute,
                                                new String[]{securityString}, userData.incAndGetMsgCount(), sesh.getSessionContext());
                                    } else {
                                        message = new SecurityStringsMessage(username, attribute,
                                                new String[]{securityString}, userData.incAndGetMsgCount());
                                    }
                                }
                                MessageDispatcher.queueStringsMessage(userData, message);
                            } else {
                                LOGGER.warn("LOG_NO_USER_TRANSPORT", username);
                                success = false;
                            }
                        } else {
                            LOGGER.warn("Unable to retrieve security string");
                            success = false;
                        }
                    } else {
                        LOGGER.warn("DC Message Password Fail");
                        success = false;
                    }
                } else {
                    LOGGER.warn("Unable to retrieve data for user " + username);
                    success = false;
                }
            } else {
                LOGGER.info("LOG_ONDEMAND_DUAL_NOT_ENABLED");
                return;
            }
        } finally {
            // The user data is closed on every path, including the early return and any exception.
            if (userData != null) {
                userData.close();
            }
            // The confirmation image is written whenever dcimage is set, whether the request
            // succeeded or not.
            if (dualChannelGroup.getBoolean("dcimage")) {
                returnImage(response, LanguageStore.getPhrase("DC_CONFIRMATION_IMG_TEXT"), true);
            }
            if (!success) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }
    
    /**
     * Sends a peer request to the user to send another security strings or code message.
     * @param request
     * @param response
     * @param username the username to send the request for
     */
    @Override
    protected void writePeer(HttpServletRequest request, HttpServletResponse response, String username) throws IOException {
        // If no peer is found for the user, nothing is sent and the response is left untouched.
        Peer p = PeerManager.getUserPeer(username);
        if (p != null) {
            // The peer is asked by username, with no session ID.
            p.dcMessage(null, username);
        }
    }

    @Override
    protected void writePeer(HttpServletRequest request, HttpServletResponse response, String username, PeerSession sesh)
            throws IOException {
        Peer p;
        // The peer is the one recorded in the session, and it is asked by session ID alone.
        p = PeerManager.getPeer(sesh.getPeerName());
        if (p != null) {
            p.dcMessage(sesh.getSessionID(), null);
        }
    }

}
