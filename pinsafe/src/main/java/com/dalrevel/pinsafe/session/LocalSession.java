package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

/**
 * A session served from this server. It tracks the security string, the reset code, the pinless
 * flag, and whether and on which channel the string was handed out.
 */
public class LocalSession extends Session
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(LocalSession.class);
    private Auth.Channel _channel;
    private boolean _pinless;
    private String _resetCode;
    private String _securityString;
    /**
     * Starts false. The single and dual channel servlets set it on first retrieval, so they hand
     * out each string at most once.
     */
    private boolean _stringDelivered = false;

    /**
     * A local session without a session ID, which is not pinless.
     * 
     * @param securityString
     *            - The code to store as the reset code of the session
     */
    public LocalSession(String securityString)
    {
        this(securityString, false);
    }

    /**
     * A local session without a session ID. The given code is stored as the reset code, the security string is left
     * empty.
     * 
     * @param securityString
     *            - The code to store as the reset code of the session
     * @param isPinless
     *            - True if the session is pinless
     */
    public LocalSession(String securityString, boolean isPinless)
    {
        // The code is stored as the reset code, not the security string. Servlets reading
        // getSecurityString get an empty string and either generate a new one or send nothing.
        logger.debugEntering(securityString, isPinless);
        _pinless = isPinless;
        _resetCode = securityString;
        _securityString = "";
        logger.debugLeaving();
    }

    /**
     * A local session with a session ID, which is not pinless.
     * 
     * @param sessionID
     *            - The session ID of the session
     * @param securityString
     *            - The security string to use for the session
     */
    public LocalSession(String sessionID, String securityString)
    {
        this(sessionID, securityString, false);
    }

    /**
     * A local session with a session ID
     * 
     * @param sessionID
     *            - The session ID of the session
     * @param securityString
     *            - The security string to use for the session
     * @param isPinless
     *            - True if the session is pinless
     */
    public LocalSession(String sessionID, String securityString, boolean isPinless)
    {
        // Here the roles are reversed: the code becomes the security string and the reset code is
        // empty.
        super(sessionID);
        logger.debugEntering(sessionID, securityString, isPinless);
        _pinless = isPinless;
        _resetCode = "";
        _securityString = securityString;
        logger.debugLeaving();
    }

    /**
     * The channel that the session was delivered in - Can be used for checking valid login attempt.
     * 
     * @return The session._channel
     */
    public Auth.Channel getDeliveredChannel()
    {
        // Null until setDeliveredChannel is called, which the servlets do only when they hand out
        // the string.
        logger.debugEntering();
        logger.debugLeaving(_channel);
        return _channel;
    }

    /**
     * The code used to reset a login password
     * 
     * @return session_resetcode.
     */
    public String getResetCode()
    {
        logger.debugEntering();
        logger.debugLeaving(_resetCode);
        return _resetCode;
    }

    /**
     * The security string to be transmitted to the user, depending on the channel the user is authenticating in.
     * 
     * @return The session_securitystring
     */
    public String getSecurityString()
    {
        logger.debugEntering();
        logger.debugLeaving(_securityString);
        return _securityString;
    }

    /**
     * Has the security string (or an alternative) been delivered
     * 
     * @return _stringDelivered
     */
    public boolean getStringDelivered()
    {
        logger.debugEntering();
        logger.debugLeaving(_stringDelivered);
        return _stringDelivered;
    }

    /**
     * Returns true if the session is pinless
     * 
     * @return - True if the session is pinless
     */
    public boolean isPinless()
    {
        return _pinless;
    }

    /**
     * Set the session delivered channel
     * 
     * @param channel
     *            The channel to set.
     */
    public void setDeliveredChannel(Auth.Channel channel)
    {
        logger.debugEntering(channel);
        _channel = channel;
        logger.debugLeaving();
    }

    /**
     * Set the pinless parameter
     */
    public void setPinless(boolean pinless)
    {
        _pinless = pinless;
    }

    /**
     * Set whether the security string has been delivered
     * 
     * @param delivered
     *            The boolean to set. Has the security string been delivered
     */
    public void setStringDelivered(boolean delivered)
    {
        logger.debugEntering(delivered);
        _stringDelivered = delivered;
        logger.debugLeaving();
    }
}
