package com.dalrevel.pinsafe.server.peer;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton manager class for access to {@link Peer} objects, and software
 * configuration related to the current {@link PeerData} configuration
 * 
 */
public class PeerManager implements ConfigurationListener {

	/**
	 * Holder idiom: class initialisation creates the instance on first use, and the constructor
	 * registers configuration and the listener at that point.
	 */
	private static class Holder {
		private static PeerManager instance = new PeerManager();
	}


	/**
	 * POJO used to store in memory details on a Peer.
	 */
	private static class PeerData {
		/**
		 * Lower-case names are stored when sensitivity is false. Users may be null, meaning the
		 * peer handles nobody, and proxy is null unless a proxy mode other than None is chosen.
		 */
		private String context;
		private String host;
		private String name;
		private int port;
		private String secret;
		private boolean sensitivity;
		private boolean ssl;
		private Collection<String> users;
		private ProxyType proxy;
	}

	/**
	 * Choices for the peerproxy setting. loadPeers maps all but None onto PeerData.proxy.
	 */
	private static final String[] proxyOptions = { ProxyType.None.toString(), ProxyType.Passcode.toString(),
			ProxyType.NonUser.toString(), ProxyType.NoSession.toString(), };

	// Logging
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerManager.class);

	/**
	 * Find the {@link Peer} to where an operation against a user must be
	 * proxied.
	 * 
	 * @param username
	 *            The username.
	 * @return The {@link Peer} that handles the specified user, or null if the
	 *         local server handles the user.
	 */
	private static Peer findPeer(String username) {
		// Takes no lock of its own. Both callers hold the read lock around it.
		return getInstance().findPeerInternal(username);
	}


	public static PeerManager getInstance() {
		// A manager set through setTestPeerManager replaces the singleton for every static method.
		// The real instance is created only when none is set.
		return testPeerManager == null ? Holder.instance : testPeerManager;
	}

	/**
	 * Returns the proxy to use when an invalid username is passed to PINsafe.
	 * The proxy to use is the proxy defined in the peers configuration that has
	 * proxy mode set as ProxyType.NonUser.
	 * 
	 * @return the peer to use as a non-user proxy or null if one is not
	 *         configured.
	 */
	public static Peer getNonUserProxy() {
		return getInstance().getProxyInternal(ProxyType.NonUser);
	}

	/**
	 * Returns the proxy to use for non-session type authentication operations,
	 * such as passcodes, sms emails and pins.
	 * 
	 * @return the peer to use as a proxy or null if one is not configured.
	 */
	public static Peer getNoSessionProxy() {
		return getInstance().getProxyInternal(ProxyType.NoSession);
	}

	/**
	 * Returns the proxy to use for passcode operations. The proxy to use is the
	 * proxy defined in the peers configuration that has proxy mode set as
	 * ProxyType.Passcode.
	 * 
	 * @return the peer to use as a passcode proxy or null if one is not
	 *         configured.
	 */
	public static Peer getPasscodeProxy() {
		return getInstance().getProxyInternal(ProxyType.Passcode);
	}

	/**
	 * Get the {@link Peer} with the specified name.
	 * 
	 * @param peerName
	 *            Name of the {@link Peer} to retrieve.
	 * @return The {@link Peer} or {@code null} if the {@link Peer} does not
	 *         exist.
	 */
	public static Peer getPeer(String peerName) {
		return getInstance().getPeerInternal(peerName);
	}

	/**
	 * Retrieves all the installed peers.
	 * 
	 * @return A set of installed peers. May be empty.
	 */
	public static Set<Peer> getPeers() {
		return getInstance().getPeersInternal();
	}

	/**
	 * Find the {@link Peer} to where an operation against a user must be
	 * proxied.
	 * 
	 * @param username
	 *            The username.
	 * @return The {@link Peer} that handles the specified user, or null if the
	 *         local server handles the user.
	 */
	public static Peer getUserPeer(String username) {
		return getInstance().getUserPeerInternal(username);
	}


	/**
	 * Checks whether or not a peer is configured for the username.
	 * 
	 * @param username
	 *            The username to check.
	 * @return true if the specified user is handled by a peer.
	 */
	public static boolean hasUserPeer(String username) {
		return getInstance().hasUserPeerInternal(username);
	}

	/**
	 * Whether any peers are defined.
	 */
	public static boolean noPeers() {
		return getInstance().getPeersInternal().isEmpty();
	}

	/**
	 * Set the usernames for a {@link Peer}. This method should only be used
	 * when a peer is synchronising users.
	 * 
	 * @param peerName
	 *            Name of the peer.
	 * @param caseSensative
	 *            Case sensitivity
	 * @param usernames
	 *            Usernames
	 * @return True if the peer exists and the user list was updated, or false
	 *         if no peer exists with the specified name.
	 */
	public static boolean setPeerUsers(String peerName, boolean caseSensative, Collection<String> usernames) {
		return getInstance().setPeerUsersInternal(peerName, caseSensative, usernames);
	}

	/*
	 * Allow test class to set a test PeerManager class
	 */

	private static PeerManager testPeerManager = null;

	/**
	 * Pass null to return to the singleton.
	 */
	public static void setTestPeerManager(PeerManager pm) {
		testPeerManager = pm;
	}

	private final ConfigurationList peerList;

	private final ConcurrentHashMap<String, String> peerNames;

	// Locking for thread safety
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	// Thread safe table holding the data of the peers.
	private final Hashtable<String, PeerData> peers;

	/**
	 * Registers the peer configuration items.
	 */
	private PeerManager() {
		// Only registers settings and sizes the tables. Lookups find nothing until loadPeers has
		// run.
		ConfigurationGroup peerGroup = ConfigurationStore.getSection("server")
				.registerGroup("peers");
		peerGroup.addListener(this);

		peerList = peerGroup.getList("peers");
		peerList.setNameItem("name");
		peerList.registerString("name", "");
		peerList.registerString("host", "");
		peerList.registerLong("httpport", 8080L, 1L, 65535L);
		peerList.registerBoolean("ssl", false);
		peerList.registerString("context", "pinsafe");
		peerList.registerLong("radiusauthport", 1812L, 1L, 65535L);
		peerList.registerLong("radiusaccport", 1813L, 1L, 65535L);
		peerList.registerChoice("peerproxy", proxyOptions);
		peerList.registerEncrypted("secret");

		int peerCount = peerList.length();

		peers = new Hashtable<>(peerCount);

		// Concurrency level 1, since writes happen only under the write lock.
		peerNames = new ConcurrentHashMap<>(peerCount, 0.75f, 1); 
	}

	/**
	 * Internal implementation of findPeer
	 * 
	 * @param user
	 *            The username.
	 * @return The {@link Peer} that handles the user, or null.
	 */
	private Peer findPeerInternal(String user) {
		// For a peer that is not case-sensitive the lower-cased name is looked up, so its user
		// list must hold lower-case names.
		String l = user.toLowerCase();
		// The first matching peer wins. Hashtable order is unspecified, so a user listed by two
		// peers may go to either.
		for (PeerData d : peers.values()) {
			if (d.users != null && d.users.contains(d.sensitivity ? user : l)) {
				// A fresh Peer is built for each call, so callers never hold the stored PeerData.
				return new Peer(d.name, d.host, d.port, d.ssl, d.context, d.secret, d.sensitivity);
			}
		}
		return null;
	}

	private Peer getPeerInternal(String peerName) {
		rwl.readLock().lock();
		Peer p = null;
		try {
			PeerData pData = peers.get(peerName);
			if (pData != null) {
				p = new Peer(pData.name, pData.host, pData.port, pData.ssl, pData.context, pData.secret, pData.sensitivity);
			}
		} finally {
			rwl.readLock().unlock();
		}
		return p;
	}
	
	public String getPeerName(final String ip, final String secret){
		return getPeerNameInternal(ip, secret);
	}

	/**
	 * Returns null unless one peer matches both the address and the secret.
	 */
	private String getPeerNameInternal(final String ip, final String secret) {
		rwl.readLock().lock();
		String name;
		try {
			// The key must be built exactly as in loadPeers: address followed by secret, with no
			// separator.
			name = peerNames.get(ip + secret);
		} finally {
			rwl.readLock().unlock();
		}
		return name;
	}

	/**
	 * Returns a modifiable unordered set of all peers.
	 * 
	 * @return Set of peers, modifiable
	 */
	private Set<Peer> getPeersInternal() {
		rwl.readLock().lock();
		HashSet<Peer> ps = null;
		try {
			ps = new HashSet<>(peers.size());
			for (PeerData pData : peers.values()) {
				ps.add(new Peer(pData.name, pData.host, pData.port, pData.ssl, pData.context, pData.secret, pData.sensitivity));
			}
		} finally {
			rwl.readLock().unlock();
		}
		return ps;
	}

	/**
	 * Internal implementation of getProxy
	 * 
	 * @param pt
	 *            The proxy mode to look for.
	 * @return The first peer with that proxy mode, or null.
	 */

	private Peer getProxyInternal(ProxyType pt) {
		rwl.readLock().lock();
		try {
			// With several peers in the same mode, which one is returned is unspecified.
			for (PeerData d : peers.values()) {
				if (d.proxy == pt) {
					return new Peer(d.name, d.host, d.port, d.ssl, d.context, d.secret, d.sensitivity);
				}
			}
		} finally {
			rwl.readLock().unlock();
		}
		return null;
	}

	/**
	 * Internal implementation of getUserPeer
	 */
	private Peer getUserPeerInternal(String username) {
		Peer p = null;
		try {
			rwl.readLock().lock();
			p = findPeer(username);
		} finally {
			rwl.readLock().unlock();
		}
		return p;
	}

	/**
	 * Internal implementation of hasUserPeer
	 */
	private boolean hasUserPeerInternal(String username) {
		boolean result;
		try {
			rwl.readLock().lock();
			result = findPeer(username) != null;
		} finally {
			rwl.readLock().unlock();
		}
		return result;
	}

	/**
	 * Load the peers from the server configuration, and optionally retrieve
	 * the users of each peer.
	 * 
	 * @param syncRequired
	 *            Whether to retrieve the users from each peer.
	 */
	public void loadPeers(boolean syncRequired) {
		// The whole rebuild runs under the write lock, so readers never see a half-filled table.
		rwl.writeLock().lock();
		try {
			peers.clear();
			peerNames.clear();
			for (int i = 0; i < peerList.length(); i++) {
				String name      = peerList.getString(i, "name");
				String host      = peerList.getString(i, "host");
				int port         = peerList.getLong(i, "httpport").intValue();
				boolean ssl      = peerList.getBoolean(i, "ssl");
				String context   = peerList.getString(i, "context");
				String secret    = peerList.getEncrypted(i, "secret");
				String proxyMode = peerList.getChoice(i, "peerproxy").getValue();

				// Entries with an empty name, host, context or secret are skipped without logging.
				if (name.length() > 0 && host.length() > 0 && context.length() > 0 && secret.length() > 0) {

					// Resolve the host; its address is used to identify requests from the peer.
					InetAddress peerAddress;
					try {
						// A host that cannot be resolved skips only this peer. Other peers still
						// load.
						peerAddress = InetAddress.getByName(host);
					} catch (UnknownHostException e) {
						logger.error("INVALID_PEER_HOST", host);
						continue;
					}

					// Lookup completed, assume ok.
					Peer p = new Peer(name, host, port, ssl, context, secret, false);

					// Synchronise if required
					Collection<String> pUsers;
					if (syncRequired) {
						pUsers = p.getUsers();
						// A failed fetch still registers the peer with null users, which
						// findPeerInternal treats as handling nobody.
						if (pUsers == null) {
							logger.error("LOG_PEER_GET_USERS_FAILED", name, LanguageStore.getPhrase(p.getError()));
						} else {
							logger.info("LOG_PEER_GET_USERS_PASSED", name);
						}
					} else {
						// Without sync the peer starts with an empty list and handles no users
						// until setPeerUsers fills it.
						pUsers = new HashSet<>(0);
						logger.info("LOG_PEER_SYNC_REQUIRED");
					}

					// Add the peer data the peers table
					PeerData pData = new PeerData();
					pData.name = name;
					pData.host = host;
					pData.port = port;
					pData.ssl = ssl;
					pData.context = context;
					pData.secret = secret;
					pData.sensitivity = p.getSensitivity();
					pData.users = pUsers;
					
					// The choice is compared case-insensitively. None or any other value leaves
					// proxy null.
					if (proxyMode.equalsIgnoreCase(ProxyType.Passcode.toString())) {
						pData.proxy = ProxyType.Passcode;
					} else if (proxyMode.equalsIgnoreCase(ProxyType.NonUser.toString())) {
						pData.proxy = ProxyType.NonUser;
					} else if (proxyMode.equalsIgnoreCase(ProxyType.NoSession.toString())) {
						pData.proxy = ProxyType.NoSession;
					}

					peers.put(name, pData);

					//  Add the peer so that requests can be checked.
					peerNames.put(peerAddress.getHostAddress()+secret, name);
				}

			}
		} finally {
			rwl.writeLock().unlock();
		}
	}

	/**
	 * Configuration reload method
	 */
	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
		// A configuration change reloads without sync, so every peer's user list is emptied until
		// the peers synchronise again.
		loadPeers(false);
	}

	/**
	 * Internal implementation of setPeerUsers
	 */
	private boolean setPeerUsersInternal(String peerName, boolean sensitivity, Collection<String> peerUsers) {
		boolean result = false;
		rwl.writeLock().lock();
		try {
			// Unknown names return false without creating an entry. The collection is stored as
			// given.
			if (peers.containsKey(peerName)) {
				PeerData pData = peers.get(peerName);
				pData.sensitivity = sensitivity;
				pData.users = peerUsers;
				result = true;
			}
		} finally {
			rwl.writeLock().unlock();
		}
		return result;
	}

}
