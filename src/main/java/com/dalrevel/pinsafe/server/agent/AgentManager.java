/*
 * Keeps the configured list of agents, that is, clients identified by an address or address range
 * plus a shared secret, and answers per-agent policy questions from it. The configuration list is
 * the source of truth: most getters scan it by name on each call, while loadAgents builds two
 * lookup maps, one for single addresses and one for ranges, that getAgentName uses to identify a
 * caller. loadAgents also keeps repository servers in the Database in step with each agent's
 * isrepository flag. It runs again from reloadConfiguration whenever the agents, repository groups
 * or general database settings change. When several entries share a name, different getters pick
 * different entries, because some scan forward and stop, some scan backward and stop, and some
 * scan forward and keep the last match.
 */
package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.radius.RadiusManager;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.ipv4.AddressRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class AgentManager implements ConfigurationListener
{
	/**
	 * Pairs an address range with its secret. It does not override equals or hashCode, so as a map
	 * key each instance is distinct and is found only by iterating.
	 */
	private static class AgentRange
	{
		private AddressRange range;
		private String secret;
	}

	/**
	 * Lazy init holder for the singleton instance of AgentManager.
	 */
	private static class Holder
	{
		/**
		 * The JVM runs this initializer only on first use of Holder, so the constructor, and its
		 * registration with the configuration store, runs at the first getInstance call that has
		 * no test instance set.
		 */
		private static AgentManager instance =  new AgentManager();

	}

	// logger for this class
	private static final PINsafeLogger LOGGER =
	    PINsafeLogger.getLogger(AgentManager.class);

	/**
	 * The order of these options is the order passed to registerChoice; the strings are compared
	 * case-insensitively in canUseMode.
	 */
	private static final String[] modeOptions= {
		"any",
		"dual",
		"single"
	};
	private static final float LOAD_FACTOR = 0.75F;

	public static AgentManager getInstance()
	{
		// A non-null test instance always takes precedence; calling setTestAgentManager(null)
		// returns to the real singleton.
		return testAgentManager == null ? Holder.instance : testAgentManager;
	}

	private static AgentManager testAgentManager = null;
	public static void setTestAgentManager(AgentManager mgr)
	{
		testAgentManager = mgr;
	}

	private final ConfigurationList agentList;

	/**
	 * Replaced as a whole by loadAgents rather than edited in place, so a reader sees either the
	 * old map or the new one. The field is not volatile.
	 */
	private ConcurrentHashMap<AgentRange,String> agentRanges = new ConcurrentHashMap<AgentRange,String>(0);
	private ConcurrentHashMap<String,String> agents = new ConcurrentHashMap<String,String>(0);

	private final ConfigurationGroup srGroup;

	private AgentManager()
	{
		// The manager listens on three groups; reloadConfiguration tells them apart by group name
		// and reloads the agents for each of them.
		ConfigurationGroup configGroup = ConfigurationStore.getSection("server").
		registerGroup("agents");
		configGroup.addListener(this);

		ConfigurationGroup cgr= ConfigurationStore.getSection("repository").registerGroup("groups");
		cgr.addListener(this);

		ConfigurationGroup reposGroup = ConfigurationStore.getSection("database").registerGroup("general");
		reposGroup.addListener(this);

		// The list must exist and have all its columns registered before any getter or loadAgents
		// reads from it.
		agentList = configGroup.getList("agents");
		agentList.setNameItem("name");
		agentList.registerString("name", "");
		agentList.registerString("ip", "");
		agentList.registerEncrypted("secret");
		agentList.registerLookup("group", "groups", "repository_groups_any_group");
		agentList.registerChoice("agentauthmode", modeOptions);
		agentList.getBaseChoice("agentauthmode").setDefault("any");

		agentList.registerBoolean("checkpasswordwithrepository", false);

		agentList.registerBoolean("nonusersjustpassword", false);

		agentList.registerString("userattribute", "");

		agentList.registerBoolean("allowaltusername", false);

		agentList.registerString("altattributes", "");

		agentList.registerBoolean("isrepository", false);

		agentList.registerString("url", "");

		agentList.registerEncrypted("encryptionkey");

		if (agentList.length() == 0)
		{
			agentList.setString(0, "name", "local");
			agentList.setString(0, "ip", "127.0.0.1");
			agentList.setEncrypted(0, "secret", "secret");
			agentList.checkOptions(0, "agentauthmode");
			agentList.setString(0, "url", "");		
		}

		srGroup = ConfigurationStore.getSection("policy").registerGroup("selfreset");	
	}

	public boolean allowAltUsernames(String agentName)
	{
		// This scans forward and returns the first entry with the name. A null agentName throws
		// here; the unknown-name case returns false.
		for (int g= 0; g < agentList.length(); g++)
		{
			if (agentName.equals(agentList.getString(g, "name")))
				return agentList.getBoolean(g, "allowaltusername");
		}
		return false;
	}

	public boolean canUseMode(String agent, AuthenticationChannel channel)
	{
		int agentId= -1;
		int g= agentList.length();
		// This scans backward and stops at the first hit, so when names repeat the last entry
		// wins. For example, with three entries whose names are a, b, a and agent "a", g starts at
		// 2 and matches at once.
		while (g-- > 0 && agentId < 0)
			if (agent.equals(agentList.getString(g, "name")))
				agentId= g;
		// A name that is not in the list is handed to the RADIUS manager, which applies its own
		// mode rules.
		if (agentId < 0)
			return (RadiusManager.getInstance().canUseMode(agent, channel));

		String authMode= agentList.getSelectedChoice(agentId, "agentauthmode");
		// Any channel is allowed under "any". Under "dual", DUAL, TOKEN, OATH and ONETOUCH are
		// allowed. Under "single", only SINGLE is allowed. Every other combination is refused.
		if ("any".compareToIgnoreCase(authMode) == 0)
			return true;
		if ("dual".compareToIgnoreCase(authMode) == 0 && channel == AuthenticationChannel.DUAL)
			return true;
		if ("dual".compareToIgnoreCase(authMode) == 0 && channel == AuthenticationChannel.TOKEN)
			return true;
		if ("dual".compareToIgnoreCase(authMode) == 0 && channel == AuthenticationChannel.OATH)
			return true;
		if ("dual".compareToIgnoreCase(authMode) == 0 && channel == AuthenticationChannel.ONETOUCH)
			return true;
		if ("single".compareToIgnoreCase(authMode) == 0 && channel == AuthenticationChannel.SINGLE)
			return true;
		return false;
	}

	/**
	 * Returns "checkpasswordwithrepository" setting.
	 */
	public boolean checkPasswordWithRepository(String agentName)
	{
		// A null or empty name returns false without scanning; otherwise the last entry with the
		// name decides.
		if (agentName != null && agentName.length() > 0)
		{
			for (int g = agentList.length(); g-- > 0;)
			{
				if (agentName.equals(agentList.getString(g, "name")))
				{
					return agentList.getBoolean(g, "checkpasswordwithrepository");
				}
			}
		}
		return false;
	}

	/**
	 * Returns "nonusersjustpassword" setting.
	 */
	public boolean checkPasswordForNonUsers(String agentName) 
	{
		if (agentName != null && agentName.length() > 0)
		{
			for (int g = agentList.length(); g-- > 0;)
			{
				if (agentName.equals(agentList.getString(g, "name")))
				{
					return agentList.getBoolean(g, "nonusersjustpassword");
				}
			}
		}
		return false;
	}

	public void enableRepository(String agentName)
	{
		if (agentName != null && agentName.length() > 0)
		{
			for (int g = agentList.length(); g-- > 0;)
			{
				if (agentName.equals(agentList.getString(g, "name")))
				{
					// There is no break, so every entry with the name is flagged. The Database is
					// not touched here; that happens on the next loadAgents or reload.
					agentList.setBoolean(g, "isrepository", true);
				}
			}
		}
	}

	public String getAgentGroup(String agent)
	{
		// This returns "" both for an unknown agent and for an agent with no group. A null agent
		// throws.
		for (int g = agentList.length(); g-- > 0;)
			if (agent.equals(agentList.getString(g, "name")))
				return agentList.getLookup(g, "group");
		return "";
	}

	public Set<String> getAgentGroups()
	{
		int nAgents = agentList.length();
		Set<String> s = new HashSet<String>(nAgents);
		// Empty or null lookups are left out, so the set has at most one element per distinct
		// group.
		for (nAgents--; nAgents >= 0; nAgents--)
		{
			String g = agentList.getLookup(nAgents, "group");
			if (g != null && g.length() > 0) s.add(g);
		}

		return s;
	}

	public String getAgentName(String ip, String secret)
	{
		// The exact-address map is tried first, so a single-address entry wins over any range that
		// also covers the IP. The ip text must match the form produced by getHostAddress when the
		// map was built.
		String name = agents.get(ip+":"+secret);
		if (name == null && agentRanges.size() > 0)
		{
			try
			{
				InetAddress test = InetAddress.getByName(ip);
				// Ranges are scanned only when the exact lookup fails, and both the secret and the
				// range must match. Map iteration order is unspecified, so if two overlapping
				// ranges share a secret, either name may be returned.
				for (AgentRange range : agentRanges.keySet())
				{
					if (range.secret.equals(secret)
							&& range.range.contains(test))
					{
						name = agentRanges.get(range);
						break;
					}
				}
			}
			catch (UnknownHostException x)
			{
				// An unresolvable IP is logged and the method returns null, the same result as no
				// match.
				LOGGER.error("UNKNOWN_HOST_OR_INVALID_ADDRESS", ip);
			}
		}
		return name;
	}

	/**
	 * Looks only at single-address agents, and returns the first key starting with ip followed by a
	 * colon.
	 */
	public String getAgentNameByIP(String ip)
	{
		// If one IP is configured with several secrets, several keys share the prefix, and which
		// name comes back depends on the map's iteration order.
		for (Map.Entry<String, String> entry : agents.entrySet())
		{
			if (entry.getKey().startsWith(ip + ":"))
			{
				return entry.getValue();
			}
		}
		return null;
	}

	public String[] getAgentNames()
	{
		int len = agentList.length();
		String[] names = new String[len];
		for (int idx = 0; idx < len; idx++)
		{
			names[idx] = agentList.getString(idx, "name");
		}
		return names;
	}

	public Set<String> getAlternateUsernames(String agentName)
	{
		for (int g= 0; g < agentList.length(); g++)
		{
			if (agentName.equals(agentList.getString(g, "name")))
			{
				if (!agentList.getBoolean(g, "allowaltusername"))
				{
					return null;
				}
				// A TreeSet returns the names sorted and without duplicates.
				Set<String> names= new TreeSet<String>();
				String namestring= agentList.getString(g, "altattributes");
				if (namestring == null || "".equals(namestring))
				{
					return null;
				}
				// Commas and semicolons both separate names, and empty pieces are skipped. For
				// example, "mail,upn;;uid" gives {mail, uid, upn}. Surrounding spaces are kept as
				// part of a name.
				String namelist[]= namestring.split(",|;");
				for (String name : namelist)
				{
					if (name == null || "".equals(name))
					{
						continue;
					}
					names.add(name);
				}
				return names;
			}
		}
		return null;
	}

	/** 
	 * Get the user attribute which is used to check the user when authenticating for the agent connecting to a repository or our external server
	 * @param agentName
	 */
	public String getUsernameAttrForRepository(String agentName)
	{

		if (agentName != null && agentName.length() > 0)
		{
			for (int g = agentList.length(); g-- > 0;)
			{
				if (agentName.equals(agentList.getString(g, "name")))
				{

					// The attribute is returned only when repository checking is on and the
					// attribute is non-empty; each other case returns null.
					if(!agentList.getBoolean(g, "checkpasswordwithrepository"))
					{
						return null;
					}

					String attrName= agentList.getString(g, "userattribute");
					if (attrName == null || "".equals(attrName))
					{
						return null;
					}
					return attrName;
				}

			}
		}
		return null;
	}

	public boolean isRepository(String agentName)
	{
		if (agentName != null && agentName.length() > 0)
		{
			for (int g = agentList.length(); g-- > 0;)
			{
				if (agentName.equals(agentList.getString(g, "name")))
				{
					return agentList.getBoolean(g, "isrepository");
				}
			}
		}
		return false;
	}

	public String getAgentUrlByAgentName(String agentName)
	{
		String urlAgentServer = null;
		if (agentName != null && agentName.length() > 0)
		{		
			// There is no break, so when names repeat the last matching entry's URL is returned.
			// The same holds for the two lookups below.
			for (int index = 0; index < agentList.length(); index++)
			{
				if (agentName.equals(agentList.getString(index, "name")))
				{
					urlAgentServer = agentList.getString(index, "url");
				}
			}
		}	
		return urlAgentServer;
	}

	public String getEncryptionDecryptionKeyByAgentName(String agentName)
	{
		String encryptedKey = null;
		if (agentName != null && agentName.length() > 0)
		{		
			for (int index = 0; index < agentList.length(); index++)
			{
				if (agentName.equals(agentList.getString(index, "name")))
				{
					encryptedKey = agentList.getEncrypted(index, "encryptionkey");
				}
			}
		}
		return encryptedKey;
	}

	public String getSecretByAgentName(String agentName)
	{
		String secret = null;
		if (agentName != null && agentName.length() > 0)
		{		
			for (int index = 0; index < agentList.length(); index++)
			{
				if (agentName.equals(agentList.getString(index, "name")))
				{
					secret = agentList.getEncrypted(index, "secret");
				}
			}
		}
		return secret;
	}

	/**
	 * Builds the new maps in full before swapping them in, and synchronizes so that two reloads
	 * cannot interleave their Database changes.
	 */
	public synchronized void loadAgents()
	{
		int agentCount = agentList.length();
		ConcurrentHashMap<String,String> newAgents =  new ConcurrentHashMap<String,String>(agentCount,LOAD_FACTOR,1);
		ConcurrentHashMap<AgentRange,String> newAgentRanges =  new ConcurrentHashMap<AgentRange,String>(agentCount,LOAD_FACTOR,1);
		Database d = DatabaseManager.getDatabase();
		for (int i = 0; i < agentCount; i++)
		{
			String name = agentList.getString(i, "name");
			String host = agentList.getString(i, "ip");
			String secret = agentList.getEncrypted(i, "secret");
			boolean isRepository = agentList.getBoolean(i, "isrepository");
			// Entries with an empty name or ip are skipped; they get no map entry and no Database
			// change.
			if (name.length() > 0 && host.length() > 0)
			{
				try
				{
					int pos = host.indexOf('/');
					// A slash after the first character marks a range entry; anything else is
					// resolved as a single host.
					if (pos > 0)
					{
						AgentRange range = new AgentRange();
						range.range = new AddressRange(host);
						range.secret = secret;
						newAgentRanges.put(range,name);
					}
					else
					{
						// If getByName fails, the UnknownHostException skips the whole entry,
						// including the repository step below and the read-only lock on the name.
						InetAddress agentAddress = InetAddress.getByName(host);
						newAgents.put(agentAddress.getHostAddress()+":"+secret, name);
					}
					try
					{
						if (isRepository)
						{
							d.createServer(name, true);
						}
						else
						{
							int serverID= RepositoryManager.getInstance().getServerId(name);
							if (serverID > 0) {
								// A server that still holds users is kept, and the agent is
								// flagged back to repository so that configuration and database
								// agree.
								if (d.getUserCount(serverID) == 0) {
								    d.removeServer(name);
								} else {
									LOGGER.error("REPOSITORY_CONTAINS_USERS", name);
									agentList.setBoolean(i, "isrepository", true);
								}
							}
						}
						// The name is locked only after the repository step succeeds. A
						// DatabaseException skips this line but leaves the map entry already
						// added.
						agentList.setStringReadOnly(i, "name");
					}
					catch (DatabaseException x)
					{
						LOGGER.error("FAILED_TO_CREATE_SERVER_FOR_AGENT", name, x);
					}
				}
				catch (UnknownHostException x)
				{
					LOGGER.error("LOG_INVALID_AGENT", name, host);
				}
			}
		}

		for (Map.Entry<String, String> e : agents.entrySet())
		{
			// ConcurrentHashMap.contains tests values, so this asks whether the agent name still
			// appears in either new map. Names that are gone have their server removed.
			if (!newAgents.contains(e.getValue()) && !newAgentRanges.contains(e.getValue()))
			{
				d.removeServer(e.getValue());
			}
		}

		for (Map.Entry<AgentRange, String> e : agentRanges.entrySet())
		{
			if (!newAgentRanges.contains(e.getValue()) && !newAgents.contains(e.getValue()))
			{
				d.removeServer(e.getValue());
			}
		}

		// The maps are swapped only after the removals above; until then getAgentName still
		// answers from the old maps.
		agents = newAgents;
		agentRanges = newAgentRanges;
	}

	public boolean enforceHeaderChecking()
	{
		return srGroup.getBoolean("logprovisionheaders");
	}

	/**
	 * @see com.dalrevel.pinsafe.server.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.server.config.ConfigurationGroup,
	 *      java.util.List, java.util.List)
	 */
	@Override
	public void reloadConfiguration(ConfigurationGroup group,
			List<String> errors, List<String> infoMessages)
	{

		// Unlike loadAgents, this reads the list from the group passed in and handles every entry,
		// including those with an unresolvable ip.
		if(group.getName().equals("agents"))
		{
			// then we need to make sure that all servers(repositories) need to be added into the database.
			Database db=DatabaseManager.getDatabase();

			ConfigurationList agents=group.getList("agents");

			for(int idx=0; idx < agents.length();idx++)
			{
				String agentName = agents.getString(idx, "name");

				int reposId=db.getServerID(agentName);

				if(agents.getBoolean(idx, "isrepository"))
				{
					//we have a repository
					if(reposId<0)
					{
						try
						{
							// This passes false, where loadAgents passes true for the same case.
							// If creation fails, the flag is cleared so that the agent is not
							// treated as a repository.
							db.createServer(agentName, false);
						}
						catch (DatabaseException e)
						{
							agents.setBoolean(idx, "isrepository", false);
						}
					}
				}
				else if(reposId > 0)
				{
					if (db.getUserCount(reposId) > 0)
					{
						LOGGER.error("REPOSITORY_USERS_EXIST", agentName);
						agents.setBoolean(idx, "isrepository", true);
					}
					else
					{
						db.removeServer(agentName);
					}
				}

			}
		}
		else if(group.getName().equals("groups"))
		{
			// repository groups changed, so update the agent group references
			RepositoryManager repMgr = RepositoryManager.getInstance();
			for (int idx= 0; idx < agentList.length(); idx++)
			{
				String oldName = agentList.getLookup(idx, "group");
				// Each group reference is passed through the repository manager's mapping and
				// written back only when the name changed.
				String newName = repMgr.getNewGroupName(oldName);
				if(!oldName.equals(newName))
				{
					agentList.setLookup(idx, "group", newName);
				}
			}
		}

		// Each of the three watched groups ends here, so a change to the general database settings
		// also reloads the agents.
		loadAgents();
		int count= agentList.length();
		// Only the last entry's auth-mode options are checked.
		agentList.checkOptions(count-1, "agentauthmode");
	}
}
