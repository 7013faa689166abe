/*
 * Keeps sessions in an Ehcache cache named "session", keyed by username, and keeps two in-memory
 * maps linking each username to its session ID. The manager registers itself as the cache's event
 * listener, so puts and updates refresh the maps and removals, evictions and expiries clear them.
 * Lookup by ID goes through the ID-to-username map and then the cache.
 */
package com.dalrevel.pinsafe.session;

import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public final class DistributedCacheSessionManager extends AbstractSessionManager
		implements CacheEventListener {
	private CacheManager cacheManager;
	private Cache userSession;

	// These two hash tables represent a unique, two way link between the
	// username and sessionID. It would be good to be able to query the userID
	// cache by the sessionID directly.
	private ConcurrentHashMap<String, String> userId;
	/**
	 * Holds the reverse of userId, session ID to username, and is updated only together with
	 * userId.
	 */
	private ConcurrentHashMap<String, String> idUser;

	/**
	 * The maps are created before the listener is registered, so cache events never find them
	 * null.
	 */
	public DistributedCacheSessionManager() {
		userId = new ConcurrentHashMap<String, String>();
		idUser = new ConcurrentHashMap<String, String>();

		cacheManager = new CacheManager(getClass().getResource("/cache.xml"));
		userSession = cacheManager.getCache("session");
		userSession.getCacheEventNotificationService().registerListener(this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void dispose() {
	}

	public Session getSessionById(String sessionId) {
		// Returns null when the ID is unknown, because idUser.get yields null and
		// getSessionByUsername accepts null.
		return sessionId != null ? getSessionByUsername(idUser.get(sessionId))
				: null;
	}

	public Session getSessionByUsername(String username) {
		Session session = null;
		if (username != null) {
			Element cached = userSession.get(username);
			if (cached != null)
				session = (Session) cached.getObjectValue();
		}

		return session;
	}

	private void idRemove(Element element) {
		Session session = (Session) element.getObjectValue();

		if (session != null) {
			// Locking on userId makes each two-map change atomic with respect to idUpdate.
			synchronized (userId) {
				userId.remove(session.getUsername());
				idUser.remove(session.getSessionID());
			}
		}
	}

	private void idUpdate(Element element) {
		Session session = (Session) element.getObjectValue();

		if (session != null) {
			synchronized (userId) {
				// Example: if alice was linked to ID A and a session with ID B arrives, put
				// returns A, A is removed from idUser and B maps to alice.
				String old = userId
						.put(session.getUsername(), session.getSessionID());

				if (old != null)
					idUser.remove(old);

				idUser.put(session.getSessionID(), session.getUsername());
			}
		}
	}

	/**
	 * Eviction, expiry and removal all unlink the session's username and ID through idRemove.
	 */
	public void notifyElementEvicted(Ehcache cache, Element element) {
		idRemove(element);
	}

	public void notifyElementExpired(Ehcache cache, Element element) {
		idRemove(element);
	}

	public void notifyElementPut(Ehcache cache, Element element) {
		idUpdate(element);
	}

	public void notifyElementRemoved(Ehcache cache, Element element) {
		idRemove(element);
	}

	public void notifyElementUpdated(Ehcache cache, Element element) {
		idUpdate(element);
	}

	public void notifyRemoveAll(Ehcache cache) {
	}

	public void removeSession(String username) {
		userSession.remove(username);
	}

	public void setSessionTTL(long timeout) {
	}

	public void shutdown() {
		userSession.dispose();
		cacheManager.shutdown();
	}

	@Override
	protected void storeSession(Session session, String sessionId,
			String username) {
		// The cache key is the username alone; the ID link is made by the put event that reaches
		// notifyElementPut.
		userSession.put(new Element(username, session));
	}

	public void tidyQueue() {
	}

	/**
	 * Putting again under the same username replaces the cached entry and fires the update event,
	 * which refreshes the ID maps.
	 */
	public void updateSession(Session session) {
		storeSession(session, session.getSessionID(), session.getUsername());
	}
}
