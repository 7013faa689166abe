package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

/*
 * A session for a user, holding its session ID, session context and creation time.
 * All sessions are held in a queue and managed by the scheduler.
 */
public class Session
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Session.class);
    /**
     * Seconds since the epoch, not milliseconds. SessionQueue.execute compares it against the
     * current time in seconds.
     */
    protected long _createTime;
    private String _sessionContext;
    private String _sessionID;

    /**
     * Generic constructor, to help provide overloads
     */
    public Session()
    {
        // ID and context start as empty strings rather than null, so callers such as DCMessage can
        // call length() on the context without a null check.
        logger.debugEntering();
        _createTime = System.currentTimeMillis() / 1000;
        _sessionID = "";
        _sessionContext = "";
        logger.debugLeaving();
    }

    /**
     * Generic constructor, to help provide overloads.
     * 
     * @param sessionID
     *            - The unique sequence/session ID
     */
    public Session(String sessionID)
    {
        logger.debugEntering(sessionID);
        _createTime = System.currentTimeMillis() / 1000;
        _sessionID = sessionID;
        _sessionContext = "";
        logger.debugLeaving();
    }

    /**
     * Return the time this Session was created
     * 
     * @return The session createTime
     */
    public long getCreateTime()
    {
        logger.debugEntering();
        logger.debugLeaving(new Long(_createTime));
        return _createTime;
    }

    /**
     * Return the session context for the session
     * 
     * @return The session session context
     */
    public String getSessionContext()
    {
        logger.debugEntering();
        logger.debugLeaving(_sessionContext);
        return _sessionContext;
    }

    /**
     * Return the session ID of the session
     * 
     * @return The session._sessionID
     */
    public String getSessionID()
    {
        logger.debugEntering();
        logger.debugLeaving(_sessionID);
        return _sessionID;
    }

    /**
     * Set the session context for a session
     * 
     * @param context
     *            The session context to set.
     */
    public void setSessionContext(String context)
    {
        logger.debugEntering();
        logger.debugLeaving(context);
        // Stored as given. A null here would make callers that call length() on the context throw.
        _sessionContext = context;
    }
}
