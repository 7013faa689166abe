/*
 * Builds each kind of session and hands it to the subclass's storeSession before returning it.
 * Where no ID is supplied, it gets one from SessionID.create. Authentication and fake sessions for
 * pinless users get a one-time code whose length is read from otclength in the policy pin group,
 * while other sessions use the generator's default security string. processMessage later puts a
 * received code onto a user's stored authentication session. The policy groups are loaded by
 * config, which the no-argument constructor calls.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.utility.SessionID;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.UnsupportedEncodingException;

public abstract class AbstractSessionManager implements SessionManager {

    /**
     * Supplies the faketype choice read by createFakeSession.
     */
    protected ConfigurationGroup policyGeneralGroup;

    /**
     * Supplies otclength for pinless security strings.
     */
    protected ConfigurationGroup policyPinGroup;

    protected ConfigurationSection policySection;

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractSessionManager.class);


    /**
     * Leaves all three policy fields null, so config must run before any create method that reads
     * them.
     */
    public AbstractSessionManager(String test) {
        // skips loading the policy configuration
    }

    public AbstractSessionManager() {
        config();
    }

    protected void config() {
        policySection = ConfigurationStore.getSection("policy");
        policyGeneralGroup = policySection.registerGroup("general");
        policyPinGroup = policySection.registerGroup("pin");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#createAuthenticationSession
     * (java.lang.String, com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    @Override
    public AuthenticationSession createAuthenticationSession(String username, PINsafeUser userData) {
        // Passes no preset security string, so one is generated according to the user's rights.
        return createAuthenticationSession(username, userData, null, -1);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrevel.pinsafe.server.session.SessionManager#
     * createPinpadAuthenticationSession(java.lang.String,
     * com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    @Override
    public AuthenticationSession createPinpadAuthenticationSession(String username, PINsafeUser userData) {
        // The numeric string is passed on as secString, so no string is generated below, and the
        // pinless check only picks the session constructor.
        String secString = Config.getSsg().createNumeric();

        return createAuthenticationSession(username, userData, secString, -1);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.SessionManager#createAuthenticationSession(java.lang.String, com.dalrevel.pinsafe.server.user.PINsafeUser, java.lang.String, int)
     */
    @Override
    public AuthenticationSession createAuthenticationSession(String username, PINsafeUser userData, String secString, int index) {
        try {
            // If ID creation throws UnsupportedEncodingException, the method returns null and
            // nothing is stored.
            String sessionId = SessionID.create(username);
            AuthenticationSession session;

            // A null userData is treated as a pinned user. A pinless user gets a session flagged
            // true.
            if (userData != null && userData.getRights().contains(UserRight.PINLESS)) {
                // A secString supplied by the caller is kept as is in either branch.
                if (secString == null) {
                    secString = Config.getSsg().create(policyPinGroup.getLong("otclength").longValue());
                }

                session = new AuthenticationSessionImpl(username, sessionId, secString, true);
            } else {
                if (secString == null) {
                    secString = Config.getSsg().create();
                }

                session = new AuthenticationSessionImpl(username, sessionId, secString);
            }



            // Storing happens only after the session is fully built, so a failed ID creation
            // leaves nothing stored.
            storeSession(session, sessionId, username);

            return session;
        } catch (UnsupportedEncodingException x) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#createFakeSession(java
     * .lang.String)
     */
    @Override
    public AuthenticationSession createFakeSession(String username) {
        try {
            String sessionId = SessionID.create(username);
            // faketype picks the kind: pinned, pinless, or any other value, which leaves the
            // choice to Utility.isPinless for the given username.
            String choice = policyGeneralGroup.getChoice("faketype").getValue();
            AuthenticationSession session;

            if (choice.equals("pinned")) {
                session = new AuthenticationSessionImpl(username, sessionId, Config.getSsg().create());
            } else if (choice.equals("pinless")) {
                String s = Config.getSsg().create(policyPinGroup.getLong("otclength").longValue());
                session = new AuthenticationSessionImpl(username, sessionId, s, true);
            } else {
                if (Utility.isPinless(username)) {
                    String s = Config.getSsg().create(policyPinGroup.getLong("otclength").longValue());
                    session = new AuthenticationSessionImpl(username, sessionId, s, true);
                } else {
                    session = new AuthenticationSessionImpl(username, sessionId, Config.getSsg().create());
                }
            }

            // The fake session goes through the same storeSession as a real one.
            storeSession(session, sessionId, username);

            return session;
        } catch (UnsupportedEncodingException x) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#createPeerSession(java
     * .lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public PeerSession createPeerSession(String username, String sessionId, String peerName) {
        // The caller supplies the session ID, so SessionID.create is not called and there is no
        // null return path.
        PeerSession session = new PeerSession(username, sessionId, peerName);

        storeSession(session, sessionId, username);

        return session;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#createProvisionSession
     * (java.lang.String)
     */
    @Override
    public ProvisionSession createProvisionSession(String username) {
        try {
            String sessionId = SessionID.create(username);
            // Provision and reset sessions always use the generator's default string, whatever the
            // user's rights.
            ProvisionSession session = new ProvisionSessionImpl(username, Config.getSsg().create(), sessionId);

            storeSession(session, sessionId, username);

            return session;
        } catch (UnsupportedEncodingException x) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#createResetSession
     * (java.lang.String, com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    @Override
    public ResetSession createResetSession(String username, PINsafeUser userData) {
        try {
            String sessionId = SessionID.create(username);
            ResetSession session = new ResetSessionImpl(username, Config.getSsg().create(), sessionId);

            storeSession(session, sessionId, username);

            return session;
        } catch (UnsupportedEncodingException x) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalrevel.pinsafe.server.session.SessionManager#processMessage(java
     * .lang.String, java.lang.String)
     */
    @Override
    public void processMessage(String username, String message) {
        // Looks up the session by username through the subclass. A missing session, or one that is
        // not an authentication session, is only logged.
        Session s = getSessionByUsername(username);

        if (s != null && s instanceof AuthenticationSession) {
            LOGGER.info("LOG_UPDATING_SESSION", username);
            ((AuthenticationSession) s).setOtc(message);

            // A OneTouch session keeps its channel. Any other session, including one not yet
            // delivered, is marked DUAL and so counts as delivered.
            if (s.getDeliveryChannel() != AuthenticationChannel.ONETOUCH) {
                s.setDeliveryChannel(AuthenticationChannel.DUAL);
            }
        } else {
            LOGGER.info("LOG_NO_SESSION_TO_UPDATE", username);
        }
    }

    /**
     * @param session An authentication session
     * @param sessionId The session ID to store the session against
     * @param username the username to associate with the session
     */
    protected abstract void storeSession(Session session, String sessionId, String username);
}
