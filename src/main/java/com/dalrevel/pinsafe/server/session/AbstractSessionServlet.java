package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.LocalAuth;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet that all agent servlets should subclass
 */
public abstract class AbstractSessionServlet extends AbstractPinsafeServlet {

    /**
     * Logger instance
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractSessionServlet.class);

    /**
     * The server configuration section
     */
    protected static final ConfigurationSection serverSection = ConfigurationStore.getSection("server");

    /**
     * {@link ConfigurationGroup} instance for single channel.
     */
    protected static final ConfigurationGroup singleChannelGroup = serverSection.registerGroup("singlechannel");

    /**
     * Dual channel configuration group
     */
    protected static final ConfigurationGroup dualChannelGroup = ConfigurationStore.getSection("server").registerGroup("dualchannel");

   /**
     * Whether lookup by username is allowed
     *
     * @return Are we allowed to lookup the authentication source using the username
     */
    protected boolean allowUsername() {
        // Read from the subclass's group, so each servlet enables or disables username lookup on
        // its own.
        return getConfigGroup().getBoolean("allowusername");
    }

    /**
     * Return the set of allowed usernames
     *
     * @return The set of allowed usernames
     */
    protected Set<String> getAllowedUsernames() {
        // altattributes is split on commas or semicolons, empty pieces are dropped, and the
        // TreeSet removes duplicates and sorts. For example, "uid,,mail;uid" gives {mail, uid}.
        // The method returns null, not an empty set, when the feature is off or the value is
        // blank; a value of "," alone also gives null.
        if (getConfigGroup().getBoolean("allowaltusername")) {
            String altNameString = getConfigGroup().getString("altattributes");
            if (altNameString != null && !"".equals(altNameString)) {
                String[] altNameArray = altNameString.split(",|;");
                if (altNameArray != null && altNameArray.length != 0) {
                    Set<String> altNames = new TreeSet<String>();
                    for (String name : altNameArray) {
                        if (name != null && !"".equals(name)) {
                            altNames.add(name);
                        }
                    }

                    return altNames;
                }
            }
        }

        return null;
    }

    /**
     * Get the {@link  ConfigurationGroup} controlling whether usernames are allowed in requests
     *
     * @return The {@link ConfigurationGroup} for this servlet
     */
    protected abstract ConfigurationGroup getConfigGroup();

    /**
     * Start a session from authentication credentials
     *
     * @param request The HTTP servlet request
     * @param auth AuthenticationSession credentials
     * @return AuthenticationSession for authentication credentials
     */
    protected AuthenticationSession getSessionByAuth(HttpServletRequest request, LocalAuth auth) {
        return auth.sessionStart(request.getRemoteAddr(), null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.AbstractSessionServlet#getSessionById
     * (javax.servlet.http.HttpServletRequest, java.lang.String)
     */
    protected Session getSessionById(HttpServletRequest request, String sessionID) {
        return SessionQueue.getSessionById(sessionID);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.AbstractSessionServlet#getSessionByUsername
     * (java.lang.String)
     */
    protected Session getSessionByUsername(String username) {
        return SessionQueue.getSessionByUsername(username);
    }

    /**
     * Get the error message on session start disabled
     *
     * @return The error message when session start is disabled
     */
    protected abstract String getSessionStartDisabledMessage();

    /**
     * Check if session start is required.
     *
     * Allows a servlet to ask for very short lived sessions
     *
     * @return should a session be requested if one does not already exist.
     */
    protected boolean isSessionStartRequired() {
        // A subclass returning false gets a new session only through optional=true reuse, never a
        // newly started one.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.AbstractPinsafeServlet#processRequest
     * (javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Nothing else runs until the server reports itself valid. The error image is written
        // instead.
        if (!Config.isPinsafeValid()) {
            writeError(request, response);
            return;
        }

        String sessionID = request.getParameter("sessionid");
        String username = request.getParameter("username");

        // A session ID wins over a username. An empty parameter counts as absent.
        if (sessionID != null && !"".equals(sessionID)) {
            Session sesh = getSessionById(request, sessionID);

            if (sesh != null) {
                if (sesh instanceof AuthenticationSession) {
                    writeLocal(request, response, sesh.getUsername(), (AuthenticationSession) sesh);
                } else if (sesh instanceof PeerSession) {
                    writePeer(request, response, sesh.getUsername(), (PeerSession) sesh);
                } else {
                    // A session of any other type is answered as if there were no session, but
                    // with its username.
                    writeLocal(request, response, sesh.getUsername(), null);
                }
            } else {
                // An unknown ID writes with an empty username, unlike the null used when neither
                // parameter is given.
                writeLocal(request, response, "", null);
            }
        } else if (username != null && !"".equals(username)) {
            AuthenticationSession session = startSession(request, username);

            writeLocal(request, response, username, session);
        } else {
            writeLocal(request, response, null, null);
        }
    }

    /**
     * Try and start a new access session
     *
     * @param request The servlet request
     * @param username The username to lookup
     * @return A new session for the given user, if authentication was successful
     */
    protected AuthenticationSession startSession(HttpServletRequest request, String username) {
        // Direct lookup comes first. Alternative attributes are tried only if that finds nothing
        // and some are configured.
        LocalAuth auth = LocalAuth.authForUser(username);
        AuthenticationSession newSession = null;

        if (auth == null) {
            Set<String> altNames = getAllowedUsernames();
            if (altNames != null && altNames.size() > 0) {
                auth = LocalAuth.authForUserByAttributes(username, altNames);
            }
        }

        if (auth != null) {
            if (allowUsername()) {
                // From here on, the username from the auth record is used instead of the one on
                // the request, for example when the user was matched by an alternative attribute.
                username = auth.getUsername();
                boolean sessionStartRequired = isSessionStartRequired();

                String onlySendIfNoSessionParameter = request.getParameter("optional");

                // With optional=true, an existing authentication session for the user is reused
                // and marked as delivered on the single channel, instead of starting another.
                if (onlySendIfNoSessionParameter != null && onlySendIfNoSessionParameter.equalsIgnoreCase("true")) {
                    Session existingSession = SessionQueue.getSessionByUsername(username);

                    if (existingSession != null && existingSession instanceof AuthenticationSession) {
                        LOGGER.info("LOG_SESSION_START_NOT REQUIRED", username);

                        return setDelivered(existingSession);
                    }
                }

                // When session start is not required, null is returned and nothing is logged.
                newSession = sessionStartRequired ? getSessionByAuth(request, auth) : null;

                if (newSession != null) {
                    // Only logged for a new session, so an existing session returned by
                    // sessionStart is not logged as a start.
                    if (newSession.isNew()) {
                        LOGGER.info("LOG_SESSION_START_PASS", username);
                    }
                } else {
                    if (sessionStartRequired) {
                        LOGGER.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase(auth.getError()));
                   }
                }
            } else {
                // The user was found but username lookup is off: no session is started, and the
                // subclass's message is logged.
                LOGGER.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase(getSessionStartDisabledMessage()));
            }
        } else if (allowUsername()) {
            LOGGER.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("AGENT_ERROR_NO_USER_DATA"));
        } else {
            LOGGER.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
        }

        return newSession;
    }

    /**
     * Writes the response locally
     *
     * @param request The servlet request
     * @param response The servlet response to write
     * @param username The username to write on the response
     * @param session The authentication session, may be null
     * @throws IOException An exception occurred when writing the response
     */
    protected abstract void writeLocal(HttpServletRequest request, HttpServletResponse response, String username, AuthenticationSession session) throws IOException;

    /**
     * Writes a peer response
     *
     * @param request The servlet request
     * @param response The servlet response to write
     * @param username The username to write on the response
     * @throws IOException An exception occurred when writing the response
     */
    protected abstract void writePeer(HttpServletRequest request, HttpServletResponse response, String username) throws IOException;

    /**
     * Writes a peer response
     *
     * @param request The servlet request
     * @param response The servlet response to write
     * @param username The username to write on the response
     * @param session A peer session
     * @throws IOException An exception occurred when writing the response
     */
    protected abstract void writePeer(HttpServletRequest request, HttpServletResponse response, String username, PeerSession session) throws IOException;

    /**
     * Marks a session as delivered over the single channel
     *
     * @param session the session to mark as delivered
     * @return The session we have updated
     */
    protected AuthenticationSession setDelivered(Session session) {
        // SINGLE makes isDelivered true. The caller must pass an AuthenticationSession, or the
        // cast throws ClassCastException.
        session.setDeliveryChannel(AuthenticationChannel.SINGLE);
        return (AuthenticationSession) session;
    }
}
