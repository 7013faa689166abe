/*
 * Maps repository groups to message transports, building the map from the configured transport
 * list and rebuilding it whenever the general transport settings, repository groups or repository
 * servers change. loadTransports holds the class-wide write lock while it clears the maps and
 * reads each list row. For each row it creates the row's class by reflection with the row id,
 * registers it with the queue manager, and fills the id, group, alert-group and two-way-group
 * maps. The getters read these maps under the read lock. Outbound messages and stop replies are
 * handed to the queue manager by transport id.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.transport.inbound.StopMessageProcessor;
import com.dalrevel.pinsafe.server.transport.inbound.SwivelStopManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PinsafeTransportManager implements StopMessageSink, ConfigurationListener 
{
	/**
	 * Per-transport settings copied from one list row when that row loads; stored in transports
	 * under the transport id.
	 */
	private static class TransportConfigurationData
	{
		private String attribute;
		private int stringCount;
		private boolean copyToAlert;
				
	}
	
	/**
	 * Each row is an id, a class simple name resolved against this class's package, and an
	 * attribute lookup value; configureTransportClasses adds any row whose full class name is not
	 * yet listed.
	 */
	private static final String[][] DEFAULT_TRANSPORT_CLASSES =
	{
		{"SMTP", "SmtpTransport", "email"},
		{"Voice", "VoiceTransport", "phone"},
		{"AQL", "AqlTransport", "phone"},
		{"NexmoVoice", "NexmoVoiceTransport", "phone"},
		{"PNA", "PNATransport", "platformandpushid"},
		{"GSM Modem", "GsmTransport", "phone"},
		{"Clickatell", "ClickatellTransport", "phone"},
		{"txtTools", "txtToolsTransport", "phone"},
		{"iTagg", "ITaggTransport", "phone"},
		{"ValueFirst", "ValueFirstTransport", "phone"},
		{"Macrokiosk", "MacrokioskTransport", "phone"},
		{"mBlox", "MBloxTransport", "phone"}
	};
	
	/**
	 * Creates the single manager on first call; construction also loads every configured transport
	 * and starts the queue manager.
	 */
	public static PinsafeTransportManager getInstance()
	{
		if (manager == null)
		{
			manager = new PinsafeTransportManager();
		}
		return manager;
	}

	/**
	 * Alert group name to transport id; only non-empty group names are ever stored.
	 */
	private ConcurrentHashMap<String,String> alertIDs = null;
	/**
	 * Two-way group name to transport id; only non-empty group names are stored.
	 */
	private ConcurrentHashMap<String,String> twowayIDs = null;
	private final ConfigurationGroup configGroup;
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(PinsafeTransportManager.class);
	private static PinsafeTransportManager manager = null;
	/**
	 * Static, so it guards the maps of the one manager: loadTransports takes the write side and
	 * the getters take the read side.
	 */
	private final static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	/**
	 * Main group name to transport id; only non-empty group names are stored.
	 */
	private ConcurrentHashMap<String, String> transportIDs = null;
	private SwivelStopManager ssm = null;
	private StopMessageProcessor smp = null;
	private final ConfigurationList transportList;
	/**
	 * Transport id to its settings; holds only rows whose class was created without error.
	 */
	private ConcurrentHashMap<String, TransportConfigurationData> transports = null;
	private final ActiveMQManager activeMQManager;
	private final ConfigurationGroup reposServersGroup;
	private final ConfigurationGroup reposGroup;

	private PinsafeTransportManager() 
	{
		transports = new ConcurrentHashMap<String, TransportConfigurationData>();
		transportIDs = new ConcurrentHashMap<String, String>();
		alertIDs = new ConcurrentHashMap<String, String>();
		twowayIDs = new ConcurrentHashMap<String, String>();

		ConfigurationSection section = ConfigurationStore.getSection("transport");

		configGroup = section.registerGroup("general");
		// With listeners on this group and both repository groups, a change to any of them calls
		// reloadConfiguration, which rebuilds all transports.
		configGroup.addListener(this);

		ConfigurationSection reposSection = ConfigurationStore.getSection("repository");
		reposGroup = reposSection.getGroup("groups");
		reposGroup.addListener(this);
		reposServersGroup = reposSection.getGroup("servers");
		reposServersGroup.addListener(this);
		
		transportList = configGroup.getList("classes");
		transportList.setNameItem("id");
		transportList.registerString("id", "", 32);
		transportList.registerString("class", "");
		// String count defaults to 1 and is limited to 1 through 99.
		transportList.registerLong("stringcount", 1l, 1l, 99l);
		transportList.registerBoolean("copytolalert", false);
		transportList.registerLookup("attribute", "attributes", "repository_attributes_none");
		transportList.registerLookup("group", "groups", "repository_groups_no_group");
		transportList.registerLookup("alertgroup", "groups",
				"repository_groups_no_group");
		transportList.registerLookup("twowaygroup", "groups",
				"repository_groups_no_group");

		ConfigurationGroup attrsGroup = reposSection.getGroup("attributes");
		ConfigurationList attrsList = attrsGroup.getList("attributes");
		int numAttrs = attrsList.length();

		// Appends each default user attribute that is missing from the repository attribute list,
		// so transport rows can look it up; numAttrs grows so each addition takes the next free
		// index.
		for (String attr : RepositoryManager.DEFAULT_USER_ATTRS) 
		{
			boolean found = false;

			for (int adx = 0; adx < numAttrs; adx++) 
			{
				if (attr.equals(attrsList.getString(adx, "name"))) 
				{
					found = true;
					break;
				}
			}

			if (!found) 
			{
				attrsList.setString(numAttrs, "name", attr);
				numAttrs++;
			}
		}

		// Runs after the list items are registered, because it writes rows by those item names.
		configureTransportClasses();

		ConfigurationGroup alertsGroup = section.registerGroup("alerts");

		alertsGroup.registerBoolean("sendpinchanged", true);
		alertsGroup.registerBoolean("sendpinchangerequired", true);
		alertsGroup.registerBoolean("sendpinexpiry", true);
		alertsGroup.registerBoolean("sendaccountlocked", true);
		alertsGroup.registerBoolean("sendaccountunlocked", true);
		alertsGroup.registerBoolean("sendaccountinactive", true);
		alertsGroup.registerLong("sendaccountinactivewarning", 0l, 0l, 99l);
		alertsGroup.registerBoolean("senddevicekey", true);
		alertsGroup.registerBoolean("notransporterror", false);

		ConfigurationGroup provGroup = section.registerGroup("provision");
		provGroup.setHidden(false);
		ConfigurationList headerList = provGroup.getList("provisionheaders");
		headerList.setNameItem("header");
		headerList.registerString("header", ""); 

		// associate MessageDispatcher's listener so we get the configuration
		MessageDispatcher msgDisp = MessageDispatcher.getInstance();
		// Registering the dispatcher lets later header edits reach it; the direct call below loads
		// the current headers now.
		provGroup.addListener(msgDisp);
		//init the headers
		msgDisp.reloadConfiguration(provGroup, null, null);
		
		activeMQManager = ActiveMQManager.getInstance();
		
		// The stop manager gets this object as its sink, so stop replies come back through
		// queueStopMessage.
		ssm = new SwivelStopManager(section);
		ssm.setMessageSink(this);
		smp = new StopMessageProcessor(ssm);

		// Runs last, since it needs the transport list, the queue manager and the repository
		// groups set up above.
		loadTransports();
	}

	private void configureTransportClasses() 
	{
		String transPath = getClass().getName();
		
		// Keeps the package with its trailing dot, e.g.
		// "com.dalrevel.pinsafe.server.transport.", so "SmtpTransport" becomes a full
		// class name.
		transPath = transPath.substring(0, transPath.lastIndexOf('.') + 1);
		
		for (String[] typeInfo : DEFAULT_TRANSPORT_CLASSES) 
		{
			String typeName = typeInfo[0];
			String typeClass = transPath + typeInfo[1]; 
			String typeAttr = typeInfo[2];
			boolean found = false;
			
			// Read on each pass, so a row appended for an earlier default is also compared.
			int numClasses = transportList.length();
			
			for (int idx = 0; idx < numClasses; idx++) 
			{
				String oldClass = transportList.getString(idx, "class");
				
				if (typeClass.equals(oldClass)) 
				{
					found = true;
					break;
				}
			}
			
			if (!found) 
			{
				// Writing at index length() appends a row with only id, class and attribute set,
				// so it has no group and loadTransports skips it until a group is chosen.
				transportList.setString(numClasses, "id", typeName);
				transportList.setString(numClasses, "class", typeClass);
				transportList.setLookup(numClasses, "attribute", typeAttr);
				numClasses++;
			}
		}
	}

	public Set<String> getAlertGroups() 
	{
		Set<String> set = null;

		rwl.readLock().lock();

		try 
		{
			// Returns the map's live key view rather than a copy, so the caller sees later
			// reloads.
			set = ((AbstractMap<String, String>) alertIDs).keySet();
		} 
		finally 
		{
			rwl.readLock().unlock();
		}

		return set;
	}

	/**
	 * Returns an empty string, not null, for a group with no alert transport.
	 */
	public String getAlertID(String groupName) 
	{
		String id = "";
		
		rwl.readLock().lock();
		
		try 
		{
			if (alertIDs.containsKey(groupName)) 
			{
				id = alertIDs.get(groupName);
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return id;
	}

	public String getOneTouchTransportID(String groupName) 
	{
		String id = "";
		
		rwl.readLock().lock();
		
		try 
		{
			if (twowayIDs.containsKey(groupName)) 
			{
				id = twowayIDs.get(groupName);
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return id;
	}

	/**
	 * Returns null when the repository has no attribute map for the server or no transport loaded
	 * under this key; otherwise returns that transport's attribute. The transports map is keyed by
	 * transport id, so the argument must be an id.
	 */
	public String getPinsafeTransportAttributes(String transClass, String server) 
	{
		final RepositoryManager repMgr = RepositoryManager.getInstance();
				
		Map<String,String> attrs = repMgr.getUserAttributesForServer(server);
				
		if (attrs == null) 
		{
			return null;
		}

		TransportConfigurationData data = transports.get(transClass);

		if (data == null) 
		{
			return null;
		}

		return data.attribute;
	}

	public StopMessageProcessor getStopProcessor() 
	{
		return smp;
	}

	/**
	 * Unknown ids give 1, the same as the list default.
	 */
	public int getStringCount(String transportID) 
	{
		int stringCount = 1;
		
		rwl.readLock().lock();
		
		try 
		{
			if (transports.containsKey(transportID)) 
			{
				stringCount = (transports.get(transportID)).stringCount;
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return stringCount;
	}

	public String getTransportAttribute(String transClass) 
	{
		TransportConfigurationData data = transports.get(transClass);
		
		if (data == null) 
		{
			return null;
		}
		
		return data.attribute;
	}

	public Set<String> getTransportGroups() 
	{
		Set<String> set = null;
		
		rwl.readLock().lock();
		
		try 
		{
			set = ((AbstractMap<String, String>) transportIDs).keySet();
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return set;
	}

	/**
	 * Pairs each non-empty alert group with its transport's attribute, skipping groups whose
	 * transport did not load or has no attribute; unlike getAlertGroups, the result is a new list.
	 */
	public List<StringTuple> getAlertTransportTuples() 
	{
		List<StringTuple> set = new ArrayList<StringTuple>();
		
		rwl.readLock().lock();
		
		try 
		{
			for (Map.Entry<String, String> entry : alertIDs.entrySet()) 
			{ 
				String group = entry.getKey();
				
				if (group == null || "".equals(group)) 
				{
					continue;
				}
				
				TransportConfigurationData data = transports.get(entry.getValue());
				
				if (data == null) 
				{
					continue;
				}
				
				String attribute = data.attribute;
				
				if (attribute == null || "".equals(attribute)) 
				{
					continue;
				}
				
				set.add(new StringTuple(group, attribute));
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return set;
	}

	public String getTransportID(String groupName) 
	{
		String id = "";
		
		rwl.readLock().lock();
		
		try 
		{
			if (transportIDs.containsKey(groupName)) 
			{
				id = transportIDs.get(groupName);
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return id;
	}

	/**
	 * False for ids that did not load.
	 */
	public boolean isCopyToAlert(String transportID) 
	{
		boolean copy = false;
		
		rwl.readLock().lock();
		
		try 
		{
			if (transports.containsKey(transportID)) 
			{
				copy = (transports.get(transportID)).copyToAlert;
			}
		} 
		finally 
		{
			rwl.readLock().unlock();
		}
		
		return copy;
	}

	/**
	 * Rebuilds every map from the list and returns the last error phrase seen, or an empty string
	 * when no row failed; if two rows fail, only the second row's message is returned.
	 */
	private String loadTransports() 
	{
		String error = "";

		rwl.writeLock().lock();
		
		try 
		{
			// Copy of the loaded ids taken before clearing; ids still listed are removed from it
			// below, leaving only those whose groups must be deleted.
			Map<String, TransportConfigurationData> oldTransports = new HashMap<String, TransportConfigurationData>(
					transports);

			// Also shuts the queue manager down; it is started again after the lock is released.
			unloadTransports();

			final RepositoryManager repMgr = RepositoryManager.getInstance();			

			for (int i = 0; i < transportList.length(); i++) 
			{

				String id = this.transportList.getString(i, "id");
				oldTransports.remove(id);
				String transClass = this.transportList.getString(i, "class");
				String attributeName = this.transportList.getLookup(i, "attribute");
				// Old attribute and group names are mapped to their current names and written back
				// to the row, so renamed repository entries keep their transports.
				String newAttrName = repMgr.getNewAttrName(attributeName);
				
				if (!attributeName.equals(newAttrName))
				{
					attributeName = newAttrName;
					transportList.setLookup(i, "attribute", attributeName);
				}
				
				String groupName = this.transportList.getLookup(i, "group");
				String alertGroupName = this.transportList.getLookup(i, "alertgroup");
				String twowayGroupName = this.transportList.getLookup(i, "twowaygroup");
				
				String newGroupName;

				newGroupName = repMgr.getNewGroupName(groupName);
				
				if (!groupName.equals(newGroupName)) 
				{
					groupName = newGroupName;
					transportList.setLookup(i,"group", groupName);
				}
				
				newGroupName = repMgr.getNewGroupName(alertGroupName);
				
				if (!alertGroupName.equals(newGroupName)) 
				{
					alertGroupName = newGroupName;
					transportList.setLookup(i,"alertgroup", alertGroupName);
				}
				
				newGroupName = repMgr.getNewGroupName(twowayGroupName);
				
				if (!twowayGroupName.equals(newGroupName)) 
				{
					twowayGroupName = newGroupName;
					transportList.setLookup(i,"twowaygroup", twowayGroupName);
				}

				// Checks run in this order and only the first conflict per row is reported. Empty
				// group names never match, since the maps hold only non-empty groups. A
				// conflicting group is cleared in the configuration: if two rows both use group G,
				// the first loads and the second has G cleared and is skipped.
				if (transports.containsKey(id)) 
				{
					LOGGER.error("LOG_DUPLICATE_TRANSPORT_ID", id);
					error = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_ID", id);
				} 
				else if (transportIDs.containsKey(groupName)) 
				{
					LOGGER.error("LOG_DUPLICATE_TRANSPORT_GROUP", groupName);
					error = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_GROUP", groupName);
					transportList.setLookup(i,"group", "");
				} 
				else if (alertIDs.containsKey(alertGroupName)) 
				{
					LOGGER.error("LOG_DUPLICATE_TRANSPORT_GROUP", alertGroupName);
					error = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_GROUP", alertGroupName);
					transportList.setLookup(i,"alertgroup", "");
				} 
				else if (twowayIDs.containsKey(twowayGroupName)) 
				{
					LOGGER.error("LOG_DUPLICATE_TWOWAY_GROUP", twowayGroupName);
					error = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_GROUP", twowayGroupName);
					transportList.setLookup(i,"twowaygroup", "");
				} 
				else if (id.length() > 0 && transClass.length() > 0 && attributeName.length() > 0 && (groupName.length() > 0 || alertGroupName.length() > 0  || twowayGroupName.length() > 0)) 
				{

					TransportConfigurationData data = new TransportConfigurationData();
					Exception exception;

					try 
					{
						// The class needs a constructor taking the id string and must be a
						// PINsafeTransport, or the cast throws and the row is reported as failed.
						PINsafeTransport newInstance = (PINsafeTransport)Class.forName(transClass).getConstructor(String.class).newInstance(id);
						
						// Add transport to activeMQManager
						activeMQManager.addTransport(id, newInstance);
						
						if (twowayGroupName.length() > 0)	
						{
							// For rows with a two-way group, a second instance exists only for
							// this cast; a class that is not a OneTouchTransport throws
							// ClassCastException and the row is reported as failed.
							OneTouchTransport testInstance = (OneTouchTransport)Class.forName(transClass).getConstructor(String.class).newInstance(id);
						}
						
						exception = null;
					} 
					catch (InstantiationException x) 
					{
						exception = x;
					} 
					catch (IllegalAccessException x) 
					{
						exception = x;
					} 
					catch (InvocationTargetException x) 
					{
						exception = x;
					} 
					catch (NoSuchMethodException x) 
					{
						exception = x;
					} 
					catch (ClassNotFoundException x) 
					{
						exception = x;
					} 
					catch (ClassCastException x) 
					{
						exception = x;
					}

					// On failure nothing is stored in the maps, so the row's groups resolve to an
					// empty id.
					if (exception != null) 
					{
						LOGGER.error("LOG_TRANSPORT_LOAD_FAILED", transClass, exception);
						error = LanguageStore.getPhrase("LOG_TRANSPORT_LOAD_FAILED", transClass, exception);
					} 
					else 
					{
						// intValue loses nothing, since the list limits the value to 1 through 99.
						data.stringCount = transportList.getLong(i, "stringcount").intValue();
						data.copyToAlert = transportList.getBoolean(i, "copytolalert");
						data.attribute = attributeName;
						transports.put(id, data);

						if (groupName.length() > 0)
						{
							transportIDs.put(groupName, id);
						}
						
						if (alertGroupName.length() > 0)
						{
							alertIDs.put(alertGroupName, id);
						}
						
						if (twowayGroupName.length() > 0)
						{
							twowayIDs.put(twowayGroupName, id);
						}
						
						// Shown expanded to mark the row as loaded.
						transportList.setExpanded(i, true);
					}
				} 
				else 
				{
					transportList.setExpanded(i, false);
				}
			}

			// Each listed id was taken out of oldTransports above, so only ids that were loaded before
			// and are no longer listed are left. Their groups in the "transport" section are removed,
			// because each group is named by the transport id.
			for (String removed : oldTransports.keySet()) 
			{
				ConfigurationStore.getSection("transport").removeGroup(removed);
			}
		} 
		finally 
		{
			rwl.writeLock().unlock();
		}

		//Start up active MQ Manager
		activeMQManager.startUp();

		return error;
	}

	/**
	 * Places the message on the queue for the given transport id; delivery is left to the queue
	 * manager.
	 */
	public void queueMessage(String transportID, PINsafeMessage message)
	{
		activeMQManager.placeMessageOnQueue(transportID, message); 
	}
	
	@Override
	public void queueStopMessage(String transportID, PINsafeMessage message) 
	{
		// A stop reply with no transport id is logged with its destination and dropped.
		if (transportID == null) 
		{
			LOGGER.error("TRANSPORT_REPLY_TO_STOP_FAILED", message.getDestination());
		} 
		else 
		{
			activeMQManager.placeMessageOnQueue(transportID, message); 
		}
	}

	@Override
	public void reloadConfiguration(ConfigurationGroup group,
			List<String> errors, List<String> infoMessages) 
	{
		// Any watched group change rebuilds every transport; the returned phrase is added even
		// when it is empty.
		errors.add(loadTransports());
	}

	/**
	 * Leaves the maps empty and the queue manager stopped; the getters return their defaults until
	 * the next load.
	 */
	public void unloadTransports() 
	{
		//ensure all transports are removed from active MQ Manager
		activeMQManager.clearTransports();

		//shut down active MQ manager
		activeMQManager.shutDown();

		transports.clear();
		transportIDs.clear();
		alertIDs.clear();
		twowayIDs.clear();
	}
}
