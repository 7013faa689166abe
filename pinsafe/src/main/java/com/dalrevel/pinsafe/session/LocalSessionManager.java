package com.dalrevel.pinsafe.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages ConcurrentHashMaps of sessions, keyed by session ID and by username. Expired sessions are
 * dropped on lookup and when the queue is tidied.
 *
 */
public final class LocalSessionManager extends AbstractSessionManager
{
    /** The session runtime in seconds. */
    private static long sessionQueueRuntime;

    /** The queue of outstanding sessions with the session ID as key. */
    private ConcurrentHashMap<String, Session> idSession = new ConcurrentHashMap<String, Session>();

    /** The queue of outstanding sessions with the username as key. */
    private ConcurrentHashMap<String, Session> userSession = new ConcurrentHashMap<String, Session>();

    /**
     * Returns the session unchanged while it is younger than the TTL. Once its age in seconds
     * reaches the TTL, it is removed from both maps and null is returned. A null session gives
     * null.
     */
    private Session expireSession(Session s)
    {
        Session result = s;

        // Age is counted in whole seconds. Example: a session created at 1000 with a TTL of 300 is
        // dropped on lookup from 1300 on, but tidyQueue only drops it after 1300, because it tests
        // strictly below the cutoff.
        if ((s != null) && (((System.currentTimeMillis() / 1000L) - s.getCreateTime()) >= sessionQueueRuntime))
        {
            userSession.remove(s.getUsername());
            idSession.remove(s.getSessionID());
            result = null;
        }

        return result;
    }

    /**
     * Retrieve the session with the given ID.
     *
     * @param sessionId The ID of the session to retrieve.
     *
     * @return the session or <code>null</code> if the session cannot be found.
     */
    public Session getSessionById(String sessionId)
    {
        return (sessionId != null) ? expireSession(idSession.get(sessionId)) : null;
    }

    /**
     * Retrieve the session with the given Username.
     *
     * @param username The Username of the session to retrieve.
     *
     * @return the session or <code>null</code> if the session cannot be found.
     */
    public Session getSessionByUsername(String username)
    {
        return (username != null) ? expireSession(userSession.get(username)) : null;
    }

    /**
     * Remove the session with the given username.
     *
     * @param username The username of the session to remove.
     */
    public void removeSession(String username)
    {
        Session s = userSession.remove(username);

        if (s != null)
        {
            idSession.remove(s.getSessionID());
        }
    }

    public void setSessionTTL(long ttl)
    {
        // The field is static, so every instance shares this TTL.
        sessionQueueRuntime = ttl;
    }

    @Override
    protected void storeSession(Session session, String sessionID, String username)
    {
        // Removing first also drops the previous session's ID entry, so a replaced session can no
        // longer be found by its old ID.
        removeSession(username);
        userSession.put(username, session);
        idSession.put(sessionID, session);
    }

    public synchronized void tidyQueue()
    {
        long deleteTime = (System.currentTimeMillis() / 1000L) - sessionQueueRuntime;

        Iterator<Map.Entry<String, Session>> sessions = idSession.entrySet().iterator();

        while (sessions.hasNext())
        {
            Map.Entry<String, Session> session = sessions.next();

            if (session.getValue().getCreateTime() < deleteTime)
            {
                userSession.remove(session.getValue().getUsername());
                // ConcurrentHashMap iterators allow this removal during iteration without
                // throwing.
                idSession.remove(session.getKey());
            }
        }
    }

    @Override
    public void shutdown()
    {}

    @Override
    public void updateSession(Session session)
    {}
}
