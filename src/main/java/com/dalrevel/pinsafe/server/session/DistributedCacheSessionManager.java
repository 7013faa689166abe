/*
 * Keeps sessions in the Ehcache cache named "session", keyed by username, with the cache manager
 * built from the configured cache config file. Two local maps index session ID to username and
 * username to session ID. Nothing writes to them directly; the cache event callbacks this object
 * registers for keep them in step, adding entries on put or update and dropping them on removal,
 * eviction or expiry. A lookup by ID therefore goes ID to username to cache. Setting the TTL,
 * tidying, injecting a session and dispose do nothing here.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * A session manager that passes {@link Session}s through a distributed cache to
 * support multiple PINsafe instances behind a load balancer.
 */
public final class DistributedCacheSessionManager extends AbstractSessionManager implements CacheEventListener {

    private CacheManager cacheManager;
    /**
     * Maps session ID to username; filled only by the cache callbacks.
     */
    private ConcurrentHashMap<String, String> idUser;
    /**
     * Maps username to its current session ID; also serves as the lock for changes to both maps.
     */
    private ConcurrentHashMap<String, String> userId;
    private Cache userSession;

    public DistributedCacheSessionManager() {
        this.idUser = new ConcurrentHashMap<>();
        this.userId = new ConcurrentHashMap<>();
        this.cacheManager = new CacheManager(PathStore.getPath(PathStore.Paths.CacheConfigFile));
        this.userSession = cacheManager.getCache("session");
        // Registering this object makes the two index maps follow every change to the session
        // cache.
        this.userSession.getCacheEventNotificationService().registerListener(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void dispose() {
    }

    @Override
    public Session getSessionById(String sessionID) {
        // An unknown ID gives a null username, which getSessionByUsername turns into null.
        return (sessionID != null) ? this.getSessionByUsername(this.idUser.get(sessionID)) : null;
    }

    @Override
    public Session getSessionByUsername(String username) {
        if (username != null) {
            Element e;
            if ((e = this.userSession.get(username)) != null) {
                return (Session) e.getObjectValue();
            }
        }
        return null;
    }

    private void idRemove(Element e) {
        Session s;
        if ((s = (Session) e.getObjectValue()) != null) {
            // Locking one shared object keeps the two maps changing together, so a reader never
            // sees only half of an update.
            synchronized (this.userId) {
                this.userId.remove(s.getUsername());
                this.idUser.remove(s.getSessionID());
            }
        }
    }

    private void idUpdate(Element e) {
        Session s;
        if ((s = (Session) e.getObjectValue()) != null) {
            synchronized (this.userId) {
                String previousId;
                // A user holds one session ID at a time. For example, if alice moves from id1 to
                // id2, userId now maps alice to id2, idUser loses id1, and then gains id2.
                if ((previousId = this.userId.put(s.getUsername(), s.getSessionID())) != null) {
                    this.idUser.remove(previousId);
                }
                this.idUser.put(s.getSessionID(), s.getUsername());
            }
        }
    }

    @Override
    public void notifyElementEvicted(Ehcache c, Element e) {
        this.idRemove(e);
    }

    @Override
    public void notifyElementExpired(Ehcache c, Element e) {
        this.idRemove(e);
    }

    @Override
    public void notifyElementPut(Ehcache c, Element e) {
        this.idUpdate(e);
    }

    @Override
    public void notifyElementRemoved(Ehcache c, Element e) {
        this.idRemove(e);
    }

    @Override
    public void notifyElementUpdated(Ehcache c, Element e) {
        this.idUpdate(e);
    }

    @Override
    public void notifyRemoveAll(Ehcache c) {
    }

    @Override
    public void removeSession(String username) {
        this.userSession.remove(username);
    }

    @Override
    public void setSessionTTL(long ttl) {
    }

    @Override
    public void shutdown() {
        // The cache is disposed before its manager is shut down.
        this.userSession.dispose();
        this.cacheManager.shutdown();
    }

    @Override
    protected void storeSession(Session s, String sessionId, String username) {
        // Only the username keys the cache, and the sessionId argument is not stored here; the put
        // callback fills the ID index.
        this.userSession.put(new Element(username, s));
    }

    @Override
    public void tidyQueue() {
    }

    @Override
    public void updateSession(Session session) {
        this.storeSession(session, session.getSessionID(), session.getUsername());
    }

    @Override
    public void injectSession(Session session) {
    }

    @Override
    public List<String> getPendingProvisionSessions() {
        List<String> usernames = new ArrayList<>();
        Session session = null;
        // Walks the usernames known to the index. A session that has gone from the cache yields
        // null and is skipped by the instanceof test.
        for (final String username : this.userId.keySet()) {
            session = this.getSessionByUsername(username);
            if (session instanceof ProvisionSession) {
                usernames.add(username);
            }
        }
        return usernames;
    }
}
