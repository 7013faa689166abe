package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * A session manager interface.
 *
 */
public interface SessionManager
{
    /**
     * Create a fake session for the given username.
     *
     * @param username The username.
     * @return The new session.
     */
    LocalSession createFakeSession(String username);

    /**
     * Create a session for the given username.
     *
     * @param username The username.
     * @param user The PINsafe user.
     * @return The session.
     */
    LocalSession createLocalSession(String username, PINsafeUser user);

    /**
     * Creates a session whose strings come from the peer named peerName, keeping that peer's
     * session ID.
     */
    PeerSession createPeerSession(String sessionId, String username,
        String peerName);

    /**
     * Create a reset session for the given username.
     *
     * @param username The username.
     * @param user The PINsafe user.
     * @return The session.
     */
    LocalSession createResetSession(String username, PINsafeUser user);

    /**
     * Retrieve the session with the given ID.
     *
     * @param sessionID The ID of the session to retrieve.
     *
     * @return the session or <code>null</code> if the session cannot be found.
     */
    Session getSessionById(String sessionID);

    /**
     * Retrieve the session with the given username.
     *
     * @param username The username of the session to retrieve.
     *
     * @return the session or <code>null</code> if the session cannot be found.
     */
    Session getSessionByUsername(String username);

    /**
     * Remove the session with the given username.
     *
     * @param username The username of the session to remove.
     */
    void removeSession(String username);

    /**
     * Set the target time in seconds for session life.
     *
     * This is the target but entries may be retained for longer by some implementations.
     *
     * @param ttl The time in seconds that a session is good for.
     */
    void setSessionTTL(long ttl);

    /**
     * Called when the service stops. The local manager has nothing to release.
     */
    void shutdown();

    /**
     * Drops sessions older than the TTL. SessionQueue.execute calls it on each scheduled run.
     */
    void tidyQueue();

    /**
     * Records changes made to a session after creation, such as the delivered flag set by SCImage
     * and SCText.
     */
    void updateSession(Session session);
}
