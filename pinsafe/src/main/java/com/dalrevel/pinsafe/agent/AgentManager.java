package com.dalrevel.pinsafe.agent;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.utility.AddressRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is an application scoped object that manages access to the
 * configuration information regarding any agent that uses PINsafe. It has
 * listeners that reload itself when configuration changes that affects agent
 * information occur.
 */
public final class AgentManager
	implements ConfigurationListener
{
	/**
	 * Same value as the default load factor of the standard hash tables; only the concurrency
	 * level differs below.
	 */
	private static final float LOAD_FACTOR = 0.75f;
	//
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AgentManager.class);
	//
	private ConfigurationList agentList;
	/**
	 * AgentRange does not override equals or hashCode, so each configured range is its own key,
	 * even when two entries repeat the same range and secret.
	 */
	private ConcurrentHashMap<AgentRange, String> agentRanges;
	private ConcurrentHashMap<String, String> agents;

	/**
	 * Return the instance of this singleton class.
	 */
	public static AgentManager getInstance()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(Holder.instance);
		return Holder.instance;
	}

	private AgentManager()
	{
		super();
		// Listens to both the agent group and the repository groups so that the group choices are
		// refreshed when either changes. The group choice starts with no options, and loadAgents
		// fills them in.
		LOGGER.debugEntering();
		ConfigurationGroup group = ConfigurationStore.getSection("server").getGroup("agents");
		group.addListener(this);
		ConfigurationStore.getSection("repository").getGroup("groups").addListener(this);
		this.agentList = group.getList("agents");
		this.agentList.registerString("name", "");
		this.agentList.registerString("ip", "");
		this.agentList.registerSecret("secret");
		this.agentList.registerChoice("group", new String[0]);
		LOGGER.debugLeaving();
	}

	/**
	 * Return the Group assigned to the specified agent.
	 */
	public String getAgentGroup(String name)
	{
		LOGGER.debugEntering(name);
		// Searches from the last entry down, so with duplicate names the last configured agent
		// wins. Returns "" when no agent matches.
		for (int i = this.agentList.length() ; 0 < i-- ; )
		{
			if (name.equals(this.agentList.getString(i, "name")))
			{
				LOGGER.debugLeaving();
				return this.agentList.getSelectedChoice(i, "group");
			}
		}
		LOGGER.debugLeaving("");
		return "";
	}

	/**
	 * Return a set containing all groups used by all the agents.
	 */
	public Set<String> getAgentGroups()
	{
		LOGGER.debugEntering();
		int length = this.agentList.length();
		Set<String> groups = new HashSet<String>(length);
		for (int i = length ; 0 <= --i ; )
		{
			String group = this.agentList.getSelectedChoice(i, "group");
			if ((group != null) && (0 < group.length()))
			{
				groups.add(group);
			}
		}
		LOGGER.debugLeaving(groups);
		return groups;
	}

	/**
	 * Return the name of an agent that uses the specified host address and
	 * shared secret.
	 */
	public String getAgentName(String host, String secret)
	{
		LOGGER.debugEntering(host, "xxxx");
		String name = this.agents.get(host + ":" + secret);
		if ((name == null) && (0 < this.agentRanges.size()))
		{
			try
			{
				int hostINT = AddressRange.toInt(host);
				// Ranges are visited in hash order, so if several ranges with the same secret
				// contain the host, which name is returned is not fixed. The result is null when
				// nothing matches or the host cannot be parsed.
				for (AgentRange range : this.agentRanges.keySet())
				{
					if (range.secret.equals(secret) && range.range.contains(hostINT))
					{
						name = this.agentRanges.get(range);
						break;
					}
				}
			}
			catch (UnknownHostException unknown)
			{
				LOGGER.error("LOG_INVALID_ADDRESS", host);
			}
		}
		LOGGER.debugLeaving(name);
		return name;
	}

	/**
	 * Make a concurrently accessible copy of the list of agents and the range
	 * of host addresses they use.
	 */
	public synchronized void loadAgents()
	{
		LOGGER.debugEntering();
		
		// Initialise the agent groups.
		int length = this.agentList.length();
		Map<String, String> options = RepositoryManager.getRepositoryGroupsForDisplay(true);
		this.agentList.getBaseChoice("group").registerOptions(options);
		// Create hash tables with the correct initial capacity, the default
		// load factor, but more efficient concurrent access because there is 
		// only going to be one update taking place.
		ConcurrentHashMap<String, String> data = new ConcurrentHashMap<String, String>(length, LOAD_FACTOR, 1);
		ConcurrentHashMap<AgentRange, String> ranges = new ConcurrentHashMap<AgentRange, String>(length, LOAD_FACTOR, 1);
		for (int i = 0 ; i < length ; i++)
		{
			String name = this.agentList.getString(i, "name");
			String host = this.agentList.getString(i, "ip");
			String secret = this.agentList.getSecret(i, "secret");
			this.agentList.getChoice(i, "group").registerOptions(options);
			// Entries missing a name, address or secret are skipped without logging.
			if ((0 < name.length()) && (0 < host.length()) && (0 < secret.length()))
			{
				// A bad entry is logged and skipped, and the remaining agents still load.
				try
				{
					if (0 < host.indexOf('/'))
					{
						AgentRange range = new AgentRange();
						range.range = new AddressRange(host);
						range.secret = secret;
						ranges.put(range, name);
					}
					else
					{
						// Host names are resolved once here, so a change in what a name resolves
						// to only takes effect on the next reload.
						InetAddress address = InetAddress.getByName(host);
						data.put(address.getHostAddress() + ":" + secret, name);
					}
				}
				catch (Exception exception)
				{
					// Log the fact that an agent has not been correctly
					// registered.
					LOGGER.error("LOG_INVALID_AGENT", name, host);
				}
			}
		}
		// Both tables are built in locals and then assigned whole, so a reload replaces the tables
		// that lookups read rather than editing them in place.
		this.agents = data;
		this.agentRanges = ranges;
		LOGGER.debugLeaving();
	}

	@Override
	public String reloadConfiguration(ConfigurationGroup group)
	{
		LOGGER.debugEntering(group);
		// Reload agent configuration data.
		loadAgents();
		LOGGER.debugLeaving();
		// Return null as no checks are performed on the configuration items
		// by the Agent Manager.
		return null;
	}

	/**
	 * This class is used to hold a range of IP addresses and a secret as a
	 * single object.
	 */
	private static class AgentRange
	{
		private AddressRange range;
		private String secret;
	}

	/**
	 * Initialisation on demand holder class.
	 */
	private static class Holder
	{
		private static AgentManager instance;

		/**
		 * The JVM runs this initialiser once, on the first call to getInstance, so the manager is
		 * created lazily and only once.
		 */
		static
		{
			instance = new AgentManager();
		}
	}

}
