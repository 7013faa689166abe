/*
 * Holds sessions in two in-memory maps on this server, one keyed by session ID and one by
 * username. updateSession passes sessions to the sync manager for other servers, and a local
 * removal sends along a copy marked deleted. Expiry is lazy: each lookup compares a session's age
 * with a TTL and removes it from both maps once it has expired, and tidyQueue applies the same
 * check to every session. ProvisionSession uses the provisioning TTL from policy config; all
 * others use the static value from setSessionTTL. Sessions from other servers arrive through
 * injectSession, which stores them without sending them back out.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.sync.ConfigXmlSyncManager;
import com.dalrevel.pinsafe.server.sync.SyncManagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session manager that stores {@link Session}s only on the local server.
 * Sessions are also sent to the synchronisation manager for distribution to other servers.
 */
public final class LocalSessionManager extends AbstractSessionManager {

    /**
     * The time-to-live of an authentication session in seconds.
     */
    private static long sessionQueueRuntime;
    private ConcurrentHashMap<String, Session> idSession;
    private ConcurrentHashMap<String, Session> userSession;
    private SyncManagerInterface manager;

    public LocalSessionManager() {
        this.idSession = new ConcurrentHashMap<>();
        this.userSession = new ConcurrentHashMap<>();
        this.manager = ConfigXmlSyncManager.getInstance();
    }

    private Session expireSession(Session s) {
        if (s != null) {
            // Age is in seconds, because currentTimeMillis is divided by 1000 first. For example,
            // created at 1000 and now 1300 with a TTL of 300 gives an age of 300, which is at
            // least the TTL, so the session expires.
            long timeToLive, sessionAge = (System.currentTimeMillis() / 1000) - s.getCreateTime();
            if (s instanceof ProvisionSession) {
                timeToLive = ConfigurationStore.getSection("policy").registerGroup("selfreset").getLong("provisionsessionttl");
            } else {
                timeToLive = LocalSessionManager.sessionQueueRuntime;
            }
            if (sessionAge >= timeToLive) {
                // The two-argument remove deletes the entry only if it still maps to this same
                // session, so a newer session for the user survives.
                this.userSession.remove(s.getUsername(), s);
                this.idSession.remove(s.getSessionID());
                return null;
            }
        }
        return s;
    }

    @Override
    public Session getSessionById(String sessionID) {
        return sessionID != null ? this.expireSession(this.idSession.get(sessionID)) : null;
    }

    @Override
    public Session getSessionByUsername(String username) {
        return username != null ? this.expireSession(this.userSession.get(username)) : null;
    }

    @Override
    public void removeSession(String username) {
        this.removeSession(username, true);
    }
    
    private void removeSession(String username, boolean replicate) {
        Session s;
        if ((s = this.userSession.remove(username)) != null) {
            // Marking the session deleted before sending it tells other servers to drop their copy
            // too.
            if (!s.isDeleted() && replicate) {
                // A new session hasn't been received from another instance, so replicate the deletion
                s.markAsDeleted();
                this.updateSession(s);
            }
            this.idSession.remove(s.getSessionID());
        }
    }

    @Override
    public void setSessionTTL(long ttl) {
        // The TTL is static, so every instance shares it.
        LocalSessionManager.sessionQueueRuntime = ttl;
    }

    @Override
    public void shutdown() {
    }

    @Override
    protected void storeSession(Session s, String sessionId, String username) {
        // Any old session for the user is removed first, which also sends its deletion to other
        // servers.
        this.removeSession(username);
        this.userSession.put(username, s);
        this.idSession.put(sessionId, s);
    }

    @Override
    public synchronized void tidyQueue() {
        // Running expireSession over every entry clears out sessions that nobody looks up any
        // more.
        for (Map.Entry<String, Session> e : this.idSession.entrySet()) {
            this.expireSession(e.getValue());
        }
    }

    @Override
    public void updateSession(Session session) {
        // The session is sent only when the sync manager says a request should go out.
        if (this.manager.sendRequest()) {
            this.manager.getSyncClient().sendSession(session);
        }
    }

    @Override
    public void injectSession(Session session) {
        // replicate is false so an incoming change is not echoed back as a deletion. An incoming
        // deleted session just removes the local copy, and the later storeSession finds nothing
        // left to remove.
        this.removeSession(session.getUsername(), false);
        if (!session.isDeleted()) {
            this.storeSession(session, session.getSessionID(), session.getUsername());
        }
    }

    @Override
    public List<String> getPendingProvisionSessions() {
        List<String> usernames = new ArrayList<>();
        for (Session s : this.idSession.values()) {
            if (s instanceof ProvisionSession) {
                usernames.add(s.getUsername());
            }
        }
        return usernames;
    }
}
