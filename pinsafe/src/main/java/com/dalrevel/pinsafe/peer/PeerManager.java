package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Peer Manager provides management and interrogation facilities to PINsafe peers.
 *
 */

public class PeerManager implements ConfigurationListener
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerManager.class);
	
	//	The peer list configuration
	private ConfigurationList peerList;
	
	//	Internal maps for lookups, with a read-write lock for thread safety.
	private ConcurrentHashMap<String, String> peerNames;
	/**
	 * Peers are keyed by configured name. peerNames maps the resolved host address joined with the
	 * secret to that name. loadPeers rebuilds both maps together under the write lock.
	 */
	private Hashtable<String, PeerData> peers;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	
	//	Peer data memory store.
	private static class PeerData
	{
		/**
		 Host name or IP address of the peer.
		 */
		public String host;
		
		/**
		 e.g. "8080"
		 */
		public int port;
		
		/**
		 Whether SSL is used.
		 */
		public boolean ssl;
		
		/**
		 e.g. "/pinsafe/"
		 */
		public String context;
		
		/**
		 Shared Secret
		 */
		public String secret;
		
		/**
		 Peer defined sensitivity
		 */
		public boolean sensitivity;
		
		/**
		 Logical identifier.
		 */
		public String name;
		
		/**
		 Collection of users managed by peer.
		 */
		public Collection<String> users;	
	}
	
	/**
	 * The holder class defers creating the singleton until the first getInstance call. JVM class
	 * initialisation makes that happen exactly once, even when several threads make the first call
	 * at the same time.
	 */
	private static class Holder
	{
		private static PeerManager instance = new PeerManager();
	}
		
	/**
	 * Searches through all known pinsafe peers to find the peer responsible for a given user.
	 * @param userName User name for which we require the domain.
	 * @return The relevant Peer class for this user. Null if the user is not managed by any known SPM peer.
	 */
	private static Peer findPeer(String userName)
	{
		// This does not lock. It iterates peers directly, so callers must already hold the read
		// lock, as getUserPeerInternal and hasUserPeerInternal do.
		return getInstance().findPeerInternal(userName);
	}	

	/**
	 * Returns the singleton instance of PeerManager.
	 * 
	 * @return The singleton instance.
	 */
	public static PeerManager getInstance()
	{
		return Holder.instance;
	}
	
	/**
	 * Find details of a named peer.
	 * 
	 * @param peerName - the name of the peer to find.
	 * @return A handle to the specified peer, or null if no such peer exists.
	 */
	public static Peer getPeer(String peerName)
	{
		return getInstance().getPeerInternal(peerName);
	}
	
	/**
	 * Find the name of a peer based on its IP address and secret.
	 * 
	 * @param host - the IP address of the peer.
	 * @param secret - the secret used by the peer.
	 * @return The name of the associated peer, or null if no such peer exists.
	 */
	public static String getPeerName(String host, String secret)
	{
		return getInstance().getPeerNameInternal(host, secret);
	}
	
	/**
	 * Fetch all defined peers.
	 * 
	 * @return set containing the Peer details of all defined peers.
	 */
	public static Set<Peer> getPeers()
	{
		return getInstance().getPeersInternal();
	}
	
	/**
	 * Searches the known SPM peers for the user with name userName. The first peer found
	 * to manage the user is returned.
	 * @param userName User name for which we require the domain.
	 * @return The relevant Peer class for this user. Null if the user is not managed by any known SPM peer.
	 */
	public static Peer getUserPeer(String userName)
	{
		return getInstance().getUserPeerInternal(userName);
	}
	
	/**
	 * Returns true if pinsafe is aware of a peer for a given user. 
	 * @param userName User name for which we require confirmation.
	 */
	public static boolean hasUserPeer(String userName)
	{
		return getInstance().hasUserPeerInternal(userName);
	}
	
	/**
	 * Set users for the named peer. If a peer of the given name is not registered, no action is
	 * taken. 
	 * 
	 * @param peer The name of the peer for which we wish to set users.
	 * @param sensitivity Case sensitivity of users.
	 * @param users Users to be set for this peer.
	 * @return True if the peer exists, and users are set. False if the peer is not recognized,
	 * and no action is taken.
	 */
	public static boolean setPeerUsers(String peer, boolean sensitivity, Collection<String> users)
	{
		return getInstance().setPeerUsersInternal(peer, sensitivity, users);
	}
	
	/**
	 * Private singleton pattern constructor.
	 */
	private PeerManager()
	{
		logger.debugEntering();
		
		//	Register for reconfiguration updates.
		ConfigurationGroup group = ConfigurationStore.getSection("server").getGroup("peers");
		// After registration, every configuration change reaches reloadConfiguration, which
		// reloads peers without contacting them.
		group.addListener(this);
		
		//	Load current peer list.
		peerList = group.getList("peers");
		peerList.registerString("name", "");
		peerList.registerString("host", "");
		// Ports are limited to 1..65535; the HTTP port defaults to 8080.
		peerList.registerLong("httpport", 8080, 1, 65535);
		peerList.registerBoolean("ssl", false);
		peerList.registerString("context", "pinsafe");
		peerList.registerLong("radiusauthport", 1812, 1, 65535);
		peerList.registerLong("radiusaccport", 1813, 1, 65535);
		peerList.registerSecret("secret");
		
		//	Create memory representations of the loaded peer list.
		int length = peerList.length();
		// The maps are only sized from the current list here and start empty. No peer is known
		// until loadPeers runs.
		peers = new Hashtable<String, PeerData>(length);
		peerNames = new ConcurrentHashMap<String, String>(length , 0.75f, 1);
		
		logger.debugLeaving();
	}
	
	/**
	 * Searches through all known pinsafe peers to find the peer responsible for a given user.
	 * @param userName User name for which we require the domain.
	 * @return The relevant Peer class for this user. Null if the user is not managed by any known SPM peer.
	 */
	private Peer findPeerInternal(String userName)
	{
		//	Cache lower case version of the user name for case insensitive peer responses.
		String nameLower = userName.toLowerCase();
		
		// Hashtable iteration order is unspecified. If two peers both list a user, which one is
		// returned does not follow configuration order.
		for (PeerData peer : peers.values())
		{
			// Case-insensitive peers hold lower-cased names, because the parsers lower-case them,
			// so the lookup must be lower-cased too. For example, "Alice" matches a stored "alice"
			// only when the peer's sensitivity is false.
			String userCheck = peer.sensitivity ? userName : nameLower;
			//	Users may be unknown if fetching them from the peer failed.
			if (peer.users != null && peer.users.contains(userCheck))
			{
				// A new Peer is built for each match, so callers never hold the stored PeerData.
				return new Peer(peer.name, peer.host, peer.port, peer.ssl, peer.context, peer.secret, peer.sensitivity);
			}
		}
		
		return null;
	}
	
	/**
	 * Find details of a named peer.
	 * 
	 * @param peerName - the name of the peer to find.
	 * @return A handle to the specified peer, or null if no such peer exists.
	 */
	private Peer getPeerInternal(String peerName)
	{
		logger.debugEntering();
		Peer result = null;
		
		rwl.readLock().lock();
		try
		{
			PeerData data = peers.get(peerName);
			if (data != null)
			{
				result = new Peer(data.name, data.host, data.port, data.ssl, data.context, data.secret, data.sensitivity);
			}
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		logger.debugLeaving(result);
		return result;	
	}
	
	/**
	 * Find the name of a peer based on its IP address and secret.
	 * 
	 * @param host - the IP address of the peer.
	 * @param secret - the secret used by the peer.
	 * @return The name of the associated peer, or null if no such peer exists.
	 */
	private String getPeerNameInternal(String host, String secret)
	{
		// The secret is replaced by a placeholder so it never reaches the debug log.
		logger.debugEntering(host, "xxxx");
		String result = null;
		
		rwl.readLock().lock();
		try
		{
			result = peerNames.get(host + secret);
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		logger.debugLeaving(result);
		return result;	
	}
	
	/**
	 * Set of defined peers.
	 * 
	 * @return the set containing peer handles.
	 */
	private Set<Peer> getPeersInternal()
	{
		logger.debugEntering();

		Set<Peer> result = null;
		rwl.readLock().lock();
		try
		{
			// The result is a snapshot of new Peer objects; later reloads do not change it.
			result = new HashSet<Peer>(peers.size());
			for (PeerData data : peers.values())
			{
				result.add(new Peer(data.name, data.host, data.port, data.ssl, data.context, data.secret, data.sensitivity));
			}
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		logger.debugLeaving(result);
		return result;
	}
	
	/**
	 * Searches the known SPM peers for the user with name userName. The first peer found
	 * to manage the user is returned.
	 * @param userName User name for which we require the domain.
	 * @return The relevant Peer class for this user. Null if the user is not managed by any known SPM peer.
	 */
	private Peer getUserPeerInternal(String userName)
	{
		logger.debugEntering();

		Peer result = null;
		
		try
		{
			rwl.readLock().lock();
			result = findPeer(userName);
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		logger.debugLeaving(result);
		return result;
	}
	
	/**
	 * Returns true if pinsafe is aware of a peer for a given user. 
	 * @param userName User name for which we require confirmation.
	 */
	private boolean hasUserPeerInternal(String userName)
	{
		logger.debugEntering();
		boolean result;
		
		try
		{
			rwl.readLock().lock();
			result = findPeer(userName) != null;
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Load defined peers from configuration.
	 */
	public void loadPeers(boolean getPeerUsers)
	{
		logger.debugEntering();
		
		// The write lock is held for the whole load, including any getUsers calls to remote peers.
		// All lookups wait until every peer has been queried.
		rwl.writeLock().lock();
		try
		{
			//	Clear existing peers.
			peers.clear();
			// Both maps are cleared first, so peers removed from configuration disappear.
			peerNames.clear();
			
			//	Load peers from configuration list.
			for (int next = 0; next < peerList.length(); next++)
			{
				//	Extract list values.
				String name = peerList.getString(next, "name");
				String host = peerList.getString(next, "host");
				int port = peerList.getLong(next, "httpport").intValue();
				boolean ssl = peerList.getBoolean(next, "ssl");
				String context = peerList.getString(next, "context");
				String secret = peerList.getSecret(next, "secret");

				//	Confirm we have all the details we need to create a peer.
				if ((name.length() > 0) && (host.length() > 0) && (context.length() > 0) && (secret.length() > 0))
				{
					//	Confirm the host is correct.
					InetAddress details;
					try
					{
						// A host that does not resolve skips the peer entirely; it is added to
						// neither map.
						details = InetAddress.getByName(host);
					}
					catch (UnknownHostException e)
					{
						logger.error("LOG_INVALID_PEER_HOST", host);
						continue;
					}
					
					//	Create a temporary peer so we can access the peer interface.
					Peer peer = new Peer(name, host, port, ssl, context, secret, false);
										
					//	Establish peer users.
					Collection<String> users;
					if (getPeerUsers)
					{
						// A null result is still stored. findPeer ignores a peer with null users
						// until setPeerUsers supplies a list.
						users = peer.getUsers();
						if (users == null)
						{
							logger.error("LOG_PEER_GET_USERS_FAILED", name, LanguageStore.getPhrase(peer.getError()));
						}
						else
						{
							logger.info("LOG_PEER_GET_USERS_PASSED", name);
						}
					}
					else
					{
						// With no query, the peer is known but manages no users until it sends
						// SetUsers or a sync runs.
						users = new HashSet<String>(0);
						logger.info("LOG_PEER_SYNC_REQUIRED");
					}

					//	Add peer details to our data store.
					PeerData data = new PeerData();
					data.name = name;
					data.host = host;
					data.port = port;
					data.ssl = ssl;
					data.context = context;
					data.secret = secret;
					// Sensitivity comes from the temporary Peer, not from configuration.
					data.sensitivity = peer.getSensitivity();
					data.users = users;
					// If two entries share a name, the later one replaces the earlier in peers,
					// while the earlier entry's address key still maps to that name.
					peers.put(name, data);
					// The key uses the resolved IP address so incoming requests can be matched by
					// their remote address.
					peerNames.put(details.getHostAddress() + secret, name);
				}
			}
		}
		finally
		{
			rwl.writeLock().unlock();
		}
		
		logger.debugLeaving();
	}
	
	/**
	 * Called when the configuration changes.
	 *
	 * @param group The top level configuration group.
	 * @return null for success, or a non-null String if the request fails. This String may be used to describe the failure.
	 */
	public String reloadConfiguration(ConfigurationGroup group)
	{
		logger.debugEntering(group);
		// Passing false means a configuration change never contacts peers. User lists stay empty
		// until the next sync or SetUsers request.
		loadPeers(false);
		logger.debugLeaving();
		
		// This always reports success.
		return null;
	}
		
	/**
	 * Set users for the named peer. If a peer of the given name is not registered, no action is
	 * taken. 
	 * 
	 * @param peerName The name of the peer for which we wish to set users.
	 * @param sensitivity Case sensitivity of users.
	 * @param users Users to be set for this peer.
	 * @return True if the peer exists, and users are set. False if the peer is not recognized,
	 * and no action is taken.
	 */
	private boolean setPeerUsersInternal(String peerName, boolean sensitivity, Collection<String> users)
	{
		boolean result = false;
		
		logger.debugEntering(peerName, users);
		rwl.writeLock().lock();
		try
		{
			if (peers.containsKey(peerName))
			{
				PeerData data = peers.get(peerName);
				// Sensitivity and users are replaced together. The given collection is stored as
				// is, not copied.
				data.sensitivity = sensitivity;
				data.users = users;
				result = true;
			}
		}
		finally
		{
			rwl.writeLock().unlock();
		}
		logger.debugLeaving(result);
		
		return result;
	}
}
