/*
 * Keeps one shared registry of user repository servers, their type classes, group definitions,
 * help-desk group rights and transport attributes, all built from the "repository" configuration
 * section. The constructor registers that section's schema and seeds defaults, and
 * loadInitialRepositories then creates the server objects from the "servers" list. Configuration
 * edits arrive through setup, reloadConfiguration and teardown. setup compares the edited lists
 * with remembered ones to record a deleted, created or renamed server, group or attribute.
 * reloadConfiguration rebuilds the matching caches, and teardown clears the recorded change.
 * Callers look up servers by name, id, user or domain, and the groups an administrator may or may
 * not manage.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.ConfigurationWrapper;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.context.annotation.DependsOn;

/**
 * When Spring manages this class as a bean, the bean named "Startup" is created before it.
 */
@DependsOn("Startup")
public class RepositoryManager extends AbstractManagerImpl implements ConfigurationWrapper
{

	/**
	 * Says how an attribute value is qualified for a repository. loadAttributes reads each
	 * attribute's "reposattrqual" choice into this type, and Prefix and Suffix put the attribute
	 * into prefixedAttributes or suffixedAttributes. The constant names also become
	 * qualifierOptions.
	 */
	public enum DomainQualifierFormat {
		None,
		Prefix,
		Suffix
	}
	
	/* Initialize-on-demand */
	private static class Holder {
		/**
		 * The JVM initialises Holder only on first use, so the instance is built once, on the
		 * first getInstance call.
		 */
		private static RepositoryManager instance = new RepositoryManager();
	}

	/**
	 * An immutable pair of a repository type id and its fully qualified class name.
	 * loadRepositories stores one per valid type in reposData, and getTypeData returns it.
	 */
	static class RepositoryData
	{
		public RepositoryData(String id, String reposClass)
		{
			this.id = id;
			this.reposClass = reposClass;
		}

		public String getId()
		{
			return id;
		}

		public String getReposClass()
		{
			return reposClass;
		}

		private final String id;
		private final String reposClass;
	}
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(RepositoryManager.class);
	/**
	 * Each row is a display id and a simple class name in this class's package.
	 * configureRepositoryTypes adds every row whose class is not yet listed in the types
	 * configuration.
	 */
	private static final String[][] DEFAULT_REPOS_TYPES = 
	{ 
		{ "XML", "XmlRepository" }, 
		{ "Active Directory", "ADRepository" }, 
		{ "Database", "DBRepository" }, 
		{ "Simple LDAP", "SimpleLDAP" },
		{ "ADAM", "ADAMRepository" }, 
		{ "LDAP Writeable", "RWLDAPRepository" } 
	};
	
	/**
	 * setDefaultGroups writes these two names only when the group list is empty.
	 */
	private static final String ADMIN_GROUP = "PINsafeAdministrators";
	private static final String USERS_GROUP = "PINsafeUsers";
	
	public static final String ATTR_EMAIL = "email";
	public static final String ATTR_PHONE = "phone";
	/**
	 * These three values are the options of the "syncrule" choice. SYNCHRONISED is its default,
	 * and LOCAL is forced for platformandpushid and returned by getSyncRule for unknown names.
	 */
	public static final String SYNCHRONISED = "synchronised";
	public static final String INITIALISED = "initialised";
	public static final String LOCAL = "local";
	
	protected static final String ATTR_USERNAME = "username";
	protected static final String ATTR_ALT_USERNAME = "altusername";
	public static final String ATTR_FAMILY_NAME = "familyname";
	protected static final String ATTR_GIVEN_NAME = "givenname";
	public static final String ATTR_PLATFORM_AND_PUSH_ID = "platformandpushid";
	
	
	public static final String ATTR_OATH_SERIAL_NO = "allocatedtoken";
	
	/**
	 * When the attribute list is empty, the constructor writes these names into it in this order,
	 * one entry per name.
	 */
	public static final String[] DEFAULT_USER_ATTRS = { ATTR_EMAIL, ATTR_PHONE, ATTR_USERNAME, ATTR_ALT_USERNAME, ATTR_FAMILY_NAME, ATTR_GIVEN_NAME, ATTR_PLATFORM_AND_PUSH_ID };
	/**
	 * Attributes named here get "phoneattr" set to true when the defaults are seeded.
	 */
	public static final String[] DEFAULT_PHONE_ATTRS = { ATTR_PHONE };
	/**
	 * Copied into localAttributes by initLocalAttributes.
	 */
	public static final String[] DEFAULT_LOCAL_ATTRS = { ATTR_PLATFORM_AND_PUSH_ID };
	public static final String[] SYNC_OPTIONS = { SYNCHRONISED, INITIALISED, LOCAL };

	/**
	 * Filled once by initLocalAttributes and read by isLocalAttribute; later configuration changes
	 * do not alter it.
	 */
	private Set<String> localAttributes = new TreeSet<>();
	
	/**
	 * Each local attribute name is wrapped in "#att#" markers. With the single default this gives
	 * "#att#platformandpushid#att#".
	 */
	private String nameLocalAttributesStr;
	
	/**
	 * Gives other classes in this package access to the inherited elementName helper.
	 */
	static String getElementName(String name)
	{
		return elementName(name);
	}

	// direct instantiation not permitted
	private RepositoryManager()
	{
		// Runs before any configuration is read, so the local attribute set and its marker string
		// exist regardless of configuration.
		initLocalAttributes();
		
		this.repositorySection = ConfigurationStore.getSection("repository");

		ConfigurationGroup serversGroup = repositorySection.registerGroup("servers");

		ConfigurationList serversList = serversGroup.getList("servers");
		serversList.setNameItem("name");

		serversList.registerString("name", "");
		// The type choice starts with no options; loadRepositories fills it from the configured
		// repository types.
		serversList.registerChoice("type", new String[0]);
		serversGroup.registerBoolean("deleteusers", false);
		serversGroup.registerBoolean("reposchangeable", false);

		// Replaced by createDefaultServerList whenever the server list is rebuilt.
		defaultServer = serversGroup.getChoice("nonuservers");

		// This object is both listener and wrapper of the servers group, so its setup,
		// reloadConfiguration and teardown handle edits to that group.
		serversGroup.addListener(this);
		serversGroup.setListenerWrapper(this);

		// Options are the enum constant names in declaration order: "None", "Prefix", "Suffix".
		DomainQualifierFormat[] values = DomainQualifierFormat.values();
		qualifierOptions = new String[values.length];
		for (int i = 0; i < values.length; i++)
			qualifierOptions[i] = values[i].toString();

		ConfigurationGroup typesGroup = repositorySection.registerGroup("types");
		repositoryList = typesGroup.getList("classes");
		repositoryList.setNameItem("id");

		repositoryList.registerString("id", "");
		repositoryList.registerString("class", "");
		
		// Needs repositoryList, which is assigned just above.
		configureRepositoryTypes();

		// These must be created before the group "definition" map is registered below, because
		// getServerNames returns serverNames. That list is still empty here, so the map gets
		// server keys only when loadRepositories registers it again.
		this.reposClasses = new Hashtable<>();
		this.reposServersByName = new HashMap<>();
		this.reposServersById = new HashMap<>();
		this.serverNames = new LinkedList<>();

		ConfigurationGroup groupGroup = repositorySection.registerGroup("groups");
		ConfigurationList groupList = groupGroup.getList("groups");
		groupList.setNameItem("name");
		groupList.registerString("name", "");
		groupList.registerMap("definition", getServerNames(), "");
		groupList.registerBoolean("single", false);
		groupList.registerBoolean("dual", false);
		groupList.registerBoolean("telephony", false);
		groupList.registerBoolean("token", false);
		groupList.registerBoolean("admin", false);
		groupList.registerBoolean("helpdesk", false);
		groupList.registerBoolean("pinless", false);
		groupList.registerBoolean("oath", false);
		
		// Seeds the two default groups only when no groups are configured.
		setDefaultGroups(groupList);
		
		// Builds adminGroups and helpdeskGroups from the "admin" and "helpdesk" flags.
		setAdminGroups(groupGroup);
		
		groupGroup.setListenerWrapper(this);
		
		ConfigurationGroup rightsGroup = repositorySection.registerGroup("grouprights");
		rightsGroup.setHidden(true);
		ConfigurationChoice rightsType = rightsGroup.getChoice("rightstype");
		// The rights-type choice offers the name of each GroupRightsManagement constant, so
		// updateGroupRights can parse the stored value back with Enum.valueOf.
		String[] grmOptions = new String[GroupRightsManagement.values().length];
		int idx = 0;
		for (GroupRightsManagement grm : GroupRightsManagement.values()) {
			grmOptions[idx++] = grm.toString();
		}
		rightsType.registerOptions(grmOptions);
		
		ConfigurationList rightsList = rightsGroup.getList("grouprights");
		rightsList.registerString("helpdeskgroup", "");
		rightsList.registerString("usergroup", "");
		
		// Sets grmType and helpdeskGroupRights from the stored configuration before any permission
		// query.
		updateGroupRights(rightsGroup);
		
		this.attrsGroup = repositorySection.registerGroup("attributes");

		ConfigurationList attrsList = attrsGroup.getList("attributes");
		attrsList.setNameItem("name");
		attrsList.registerString("name", "");
		attrsList.registerChoice("syncrule", SYNC_OPTIONS);
		// syncRuleChoice is the base choice shared by list entries, so this default applies to
		// every attribute without its own sync rule.
		this.syncRuleChoice = attrsList.getBaseChoice("syncrule");
		this.syncRuleChoice.setDefault(SYNCHRONISED);

		attrsList.registerBoolean("phoneattr", false);
		attrsList.registerChoice("reposattrqual", qualifierOptions);
		attrsList.registerMap("attribute", getServerNames(), "");

		// Seeding writes each default name at its own index, so index 0 is "email" and index 1 is
		// "phone". The inner loop then sets "phoneattr" on index 1, because "phone" is the only
		// default phone attribute.
		if (attrsList.length() == 0)
			for (int adx = 0; adx < DEFAULT_USER_ATTRS.length; adx++)
			{
				attrsList.setString(adx, "name", DEFAULT_USER_ATTRS[adx]);
				for (int pdx = 0; pdx < DEFAULT_PHONE_ATTRS.length; pdx++)
					if (DEFAULT_PHONE_ATTRS[pdx].equals(DEFAULT_USER_ATTRS[adx]))
						attrsList.setBoolean(adx, "phoneattr", true);
			}
		
		// At this point serverNames is empty, so only the name, phone, qualifier and sync-rule
		// caches are filled; per-server mappings appear after loadRepositories.
		loadAttributes();
		
		attrsGroup.setListenerWrapper(this);
		
		attrsGroup.addListener(this);
		
		// Every group in the repository section gets this listener, including per-server groups,
		// which reloadConfiguration hands to the matching server.
		for (ConfigurationGroup group : repositorySection.getGroups())
			group.addListener(this);
		
		// A change to the database "general" group reaches the last branch of reloadConfiguration,
		// because its section is not "repository", and so forces a full loadRepositories(true).
		ConfigurationGroup dbGroup = ConfigurationStore.getSection("database").registerGroup("general");
		dbGroup.addListener(this);
		
		// Passes the groups group to the audit logger with null error and message lists.
		AuditLogger.getInstance().reloadConfiguration(groupGroup, null, null);
	}

	private void initLocalAttributes() 
	{
		// The builder starts with a marker, and a marker is appended after each name, so every
		// name is enclosed by markers.
		StringBuilder nameAttributesStrBuilder = new StringBuilder("#att#");
		
		for (String nameLocalAttribute : DEFAULT_LOCAL_ATTRS) 
			{
				localAttributes.add(nameLocalAttribute);
				nameAttributesStrBuilder.append(nameLocalAttribute).append("#att#");
			}
		
		nameLocalAttributesStr = nameAttributesStrBuilder.toString();
	}
	
	public String getLocalAttributesStr() 
	{
		return nameLocalAttributesStr;
	}
	
	/**
	 * Compares the edited attribute list with the oldAttrs snapshot taken by endAttributes. A
	 * deletion is found at the first position where the names differ, or is taken to be the last
	 * old name if the common part matches. For example, old [email, phone, username] against new
	 * [email, username] differs at index 1, so deletedAttr becomes "phone". Nothing is recorded
	 * while oldAttrs is still null, and renamedAttrOldName is left null after this call.
	 */
	private void checkAttributes(ConfigurationGroup group, List<String> errors)
	{
		deletedAttr = null;
		renamedAttrOldName = null;

		if (oldAttrs != null)
		{
			String name;
			ConfigurationList list = group.getList("attributes");
			if (list.length() < oldAttrs.size())
			{
				// something deleted
				int jdx = 0;
				String oldName;
				for (int idx = 0; idx < list.length() && jdx < oldAttrs.size(); idx++, jdx++)
				{
					name = list.getString(idx, "name");
					oldName = oldAttrs.get(jdx);
					if (!oldName.equals(name))
					{
						deletedAttr = oldName;
						break;
					}
				}
				if (deletedAttr == null)
					deletedAttr = oldAttrs.get(oldAttrs.size() - 1);
			}
			else if (list.length() == oldAttrs.size())
			{
			}
		}
	}

	/**
	 * For each configured group and each loaded server, asks the server whether the group's
	 * definition for that server is valid. An invalid definition is reported with an error phrase
	 * and then blanked in the configuration, so it is no longer used.
	 */
	private void checkGroupNames(ConfigurationGroup cGroup, List<String> errors, List<String> infoMessages)
	{
		ConfigurationList groupsList = cGroup.getList("groups");

		if (groupsList != null)
		{
			for (int idx = 0; idx < groupsList.length(); idx++)
			{
				Iterator<Map.Entry<String, RepositoryServer>> it = reposServersByName.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, RepositoryServer> entry = it.next();
					String reposName = entry.getKey();

					String groupName = groupsList.getMapString(idx, "definition", reposName);

					if (!entry.getValue().isValidGroupName(groupName))
					{
						errors.add(LanguageStore.getPhrase("REPOSITORY_INVALID_NAME", reposName, groupName));
						groupsList.setMapString(idx, "definition", reposName, "");
					}
				}
			}
		}
	}

	/**
	 * Compares the edited group list with the oldGroups snapshot. A shorter list records the first
	 * old name whose position no longer matches, or otherwise the last old name, as deleted. A
	 * list of equal length records a rename at each position whose name changed, so when several
	 * differ the last one wins. For example, old [PINsafeUsers, PINsafeAdministrators] and new
	 * [Users, PINsafeAdministrators] give renamedGroupOldName "PINsafeUsers" and
	 * renamedGroupNewName "Users".
	 */
	private synchronized void checkGroups(ConfigurationGroup group, List<String> retVal)
	{
		deletedGroup = null;
		renamedGroupOldName = null;

		if (oldGroups != null)
		{
			String name;
			ConfigurationList list = group.getList("groups");
			if (list.length() < oldGroups.size())
			{
				// something deleted
				int jdx = 0;
				String oldName;
				for (int idx = 0; idx < list.length() && jdx < oldGroups.size(); idx++, jdx++)
				{
					name = list.getString(idx, "name");
					oldName = oldGroups.get(jdx);
					if (!oldName.equals(name))
					{
						deletedGroup = oldName;
						return;
					}
				}
				deletedGroup = oldGroups.get(oldGroups.size() - 1);
			}
			else if (list.length() == oldGroups.size())
			{
				// something renamed
				for (int idx = 0; idx < list.length(); idx++)
				{
					name = list.getString(idx, "name");
					String oldName = oldGroups.get(idx);
					if (!oldName.equals(name))
					{
						renamedGroupOldName = oldName;
						renamedGroupNewName = name;
					}
				}
			}
		}
	}

	/**
	 * Works out what one edit to the server list did by comparing its length with the known server
	 * names: shorter means a deletion, longer a creation, and equal a rename. Only one deleted or
	 * created server is handled per call. The default-server choice is rebuilt at the end, except
	 * when creating the database entry throws.
	 */
	private synchronized void checkRepositories(ConfigurationGroup group, List<String> retVal)
	{
		deletedServer = null;
		newServer = null;
		renamedServerOldName = null;

		ConfigurationList serverList = group.getList("servers");
		// getServerNames returns the serverNames field itself, so the removals below also change
		// the manager's own name list.
		List<String> oldServerNames = getServerNames();
		Database d = DatabaseManager.getDatabase();

		List<String> allServerNames;
		// The database may know more servers than the configuration does, and new names are
		// checked against all of them; without a database only the configured names are checked.
		if (d != null)
		{
			allServerNames = new ArrayList<>();
			allServerNames.addAll(d.getServers().keySet());
		}
		else
			allServerNames = oldServerNames;

		if (serverList.length() < oldServerNames.size()) // repository deleted
		{
			// Removing each name still listed leaves the deleted ones. For example, old [A, B, C]
			// and list [A, C] leave [B], so server B is removed.
			for (int idx = 0; idx < serverList.length(); idx++)
				oldServerNames.remove(serverList.getString(idx, "name"));

			boolean deleteUsers = group.getBoolean("deleteusers");
			if (oldServerNames.size() > 0)
			{
				// delete first repository
				String exServerName = oldServerNames.get(0);
				removeServer(exServerName, deleteUsers);
				deletedServer = exServerName;
			}
		}
		else if (serverList.length() > oldServerNames.size()) // created
		{
			for (int idx = 0; idx < serverList.length(); idx++)
			{
				String serverName = serverList.getString(idx, "name");

				// The first non-empty name that is not yet known is the new server. It is made
				// legal, written back if that changed it, and the loop stops after it.
				if (serverName != null && !"".equals(serverName) && !oldServerNames.contains(serverName))
				{
					String newServerName = Utility.getLegalRepositoryName(serverName);
					if (!serverName.equals(newServerName))
					{
						serverName = newServerName;
						serverList.setString(idx, "name", serverName);
					}
					
					// check to ensure there is not an existing repository with this name
					if (allServerNames.contains(serverName))
					{
						// duplicate repository name
						logger.warn("LOG_REPOSITORY_EXISTS", serverName);
						retVal.add(LanguageStore.getPhrase("LOG_REPOSITORY_EXISTS", serverName));
					}
					else if (d != null)
					{
						// Set before the database call, so loadAttributes can later fill this
						// server's blank attribute mappings from its repository defaults.
						newServer = serverName;

						// add new DB server instance
						try
						{
							int serverId = d.createServer(serverName, false);
							// A positive id means the database entry was created. Otherwise the
							// database is reported as read-only or the creation as failed.
							if (serverId > 0)
								logger.info("LOG_REPOSITORY_CREATED", serverName);
							else if (d.isReadOnly())
							{
								logger.warn("LOG_REPOSITORY_READ_ONLY");
								retVal.add("LOG_REPOSITORY_READ_ONLY");
							} else
							{
								logger.warn("LOG_REPOSITORY_CREATE_FAILED", serverName);
								retVal.add(LanguageStore.getPhrase("LOG_REPOSITORY_CREATE_FAILED", serverName));
							}
						}
						catch (DatabaseException e)
						{
							logger.error(e);
							retVal.add(LanguageStore.getPhrase(e.getMessage(), serverName));
							// Returning here skips createDefaultServerList, so the default-server
							// choice is not rebuilt after this failure.
							return;
						}
					}

					break;
				}
			}
		}
		else
		{
			// renaming occurred
			ConfigurationSection section = ConfigurationStore.getSection(group.getSectionName());
			// Each position is compared with the old name at the same index. The new name is made
			// legal before comparing, so an edit that only adds illegal characters counts as no
			// change.
			for (int idx = 0; idx < serverList.length(); idx++)
			{
				String name = serverList.getString(idx, "name");
				if (name != null && !"".equals(name))
				{
					String oldName = oldServerNames.get(idx);
					String newName = Utility.getLegalRepositoryName(name);
					if (!newName.equals(oldName))
					{
						if (!DatabaseManager.getDatabase().renameRepository(oldName, newName))
						{
							// When the database rename fails, the old name is written back and
							// reported, and the loop continues with it unchanged.
							serverList.setString(idx, "name", oldName);
							retVal.add(LanguageStore.getPhrase("REPOSITORY_RENAME_FAILED", oldName, newName));
							newName = oldName;
						}
						else
						{
							// The server's own configuration group, named after the server,
							// follows the new name.
							if (section.containsGroup(oldName))
							{
								ConfigurationGroup defGroup = section.getGroup(oldName);
								defGroup.rename(newName);
							}

							renamedServerOldName = oldName;
							renamedServerNewName = newName;
						}

						// The old key is dropped whether or not the rename succeeded, so a later
						// loadRepositories(false) creates a server object for any listed name that
						// is now missing from the map.
						reposServersByName.remove(oldName);
					}
				}
				else // blank name not allowed in config, repopulate with old value
				{
					// A blank name is replaced with the old name at the same index, so the list
					// length is unchanged.
					serverList.setString(idx, "name", oldServerNames.get(idx));
					retVal.add(LanguageStore.getPhrase("ERR_REPOS_NAME_MISSING"));
				}
			}
		}

		// create default server list
		createDefaultServerList(group);
	}

	private void configureRepositoryTypes()
	{
		String reposPackage = this.getClass().getName();
		// This keeps the package prefix with its trailing dot, for example
		// "com.dalrevel.pinsafe.server.user.repository.", and the simple class names are
		// appended to it.
		reposPackage = reposPackage.substring(0, reposPackage.lastIndexOf('.') + 1);

		// Existing entries are matched by class name, so an entry whose id was changed is not
		// duplicated. Each missing type is appended at repListLen, which is then incremented so
		// the next missing type gets a new index. Appended entries are read-only.
		int repListLen = repositoryList.length();

		for (String[] typeInfo : DEFAULT_REPOS_TYPES)
		{
			String typeName = typeInfo[0];
			String typeClass = reposPackage + typeInfo[1];

			boolean found = false;

			// determine if repository type has already been configured
			for (int idx = 0; idx < repListLen; idx++)
			{
				String oldClass = repositoryList.getString(idx, "class");
				if (typeClass.equals(oldClass))
				{
					found = true;
					break;
				}
			}

			// if it hasn't then create a repository type configuration entry
			if (!found)
			{
				repositoryList.setString(repListLen, "id", typeName);
				repositoryList.setStringReadOnly(repListLen, "id");
				repositoryList.setString(repListLen, "class", typeClass);
				repositoryList.setStringReadOnly(repListLen, "class");
				repositoryList.setReadOnly(repListLen);
				repListLen++;
			}
		}
	}

	/**
	 * Rebuilds the choice of the server used for non-user operations: a "NONE" option, then one
	 * option per configured server name, with "NONE" as default.
	 */
	private void createDefaultServerList(ConfigurationGroup serversGroup)
	{
		defaultServer = serversGroup.getChoice("nonuservers");
		Iterator<String> namesIterator = getServerNames().iterator();
		String repName = "";

		defaultServer.registerOption("NONE", false);

		while (namesIterator.hasNext())
		{
			repName = namesIterator.next();
			defaultServer.registerOption(repName, true);
		}

		defaultServer.setDefault("NONE");
	}

	/**
	 * Snapshots the current attribute names for the next checkAttributes and clears the recorded
	 * change, so getNewAttrName returns names unchanged afterwards.
	 */
	private void endAttributes()
	{
		oldAttrs = new LinkedList<>();
		ConfigurationList attrList = attrsGroup.getList("attributes");
		for (int idx = 0; idx < attrList.length(); idx++)
		{
			String name = attrList.getString(idx, "name");
			if (name != null)
				oldAttrs.add(name);
		}

		deletedAttr = null;
		renamedAttrOldName = null;
	}

	private synchronized void endGroups()
	{
		// Snapshot compared by the next checkGroups.
		oldGroups = getGroupNames();

		deletedGroup = null;
		renamedGroupOldName = null;
	}

	/**
	 * Clears the recorded server change, so getNewRepositoryName returns names unchanged after
	 * teardown.
	 */
	private synchronized void endRepositories()
	{
		deletedServer = null;
		renamedServerOldName = null;
		newServer = null;
	}

	/**
	 * Reads the configuration on every call and returns a new list in configuration order,
	 * skipping entries without a name.
	 */
	private static List<String> getGroupNames()
	{
		ConfigurationList list = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		List<String> names = new LinkedList<>();
		for (int idx = 0; idx < list.length(); idx++)
		{
			String name = list.getString(idx, "name");
			if (name != null)
				names.add(name);
		}
		return names;
	}

	/**
	 * With a null server each group maps to its own name; otherwise each group maps to its
	 * definition for that server, and a missing definition becomes "".
	 */
	private static void getGroups(Map<String, String> groups, String server)
	{
		ConfigurationList list = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		for (int idx = 0; idx < list.length(); idx++)
		{
			String name = list.getString(idx, "name");
			if (name != null)
			{
				if (server == null)
					groups.put(name, name);
				else
				{
					String groupDef = list.getMapString(idx, "definition", server);
					if (groupDef == null)
						groupDef = "";
					groups.put(name, groupDef);
				}
			}
		}
	}

	public synchronized static RepositoryManager getInstance()
	{
		return Holder.instance;
	}

	/**
	 * Returns group name to definition for the given server, with "" for groups not defined there.
	 */
	public static Map<String, String> getRepositoryGroups(String server)
	{
		Map<String,String> groups = new HashMap<>();

		getGroups(groups, server);

		return groups;
	}

	/**
	 * Inverts the group map into the repository's invariant definition mapped to group name,
	 * leaving out groups whose definition the repository does not resolve. If two groups resolve
	 * to the same definition, only one survives, and which one depends on HashMap iteration order.
	 */
	public static Map<String, String> getRepositoryGroupDefinitions(String server)
	{
		Map<String,String> groups = new HashMap<>();

		getGroups(groups, server);

		ReadOnlyRepository repos = getInstance().getRepositoryInstance(server);
		Map<String, String> groupDefs = new HashMap<>();

		for (Map.Entry<String, String> entry : groups.entrySet())
		{
			String groupDef = repos.getInvariantGroupDefinition(entry.getValue());
			if (groupDef != null)
				groupDefs.put(groupDef, entry.getKey());
		}

		return groupDefs;
	}

	public static Map<String, String> getRepositoryGroupsForDisplay(boolean useAny)
	{
		// The TreeMap sorts the "-" placeholder before names starting with a letter or digit, so
		// it is usually listed first.
		Map<String,String> groups = new TreeMap<>();

		if (useAny)
			groups.put("-", "repository_groups_any_group");
		else
			groups.put("-", "repository_groups_no_group");

		getGroups(groups, null);

		return groups;
	}
	
	/**
	 * Type names whose class passed the instantiation test in registerRepositoryType.
	 */
	private final Set<String> reposTypes = new HashSet<>();
	/**
	 * Kept in step with reposServersByName by loadRepositories and removeServer.
	 */
	private final Map<Integer, RepositoryServer> reposServersById;
	private final Map<String, RepositoryServer> reposServersByName;
	/**
	 * The live list returned by getServerNames, in configuration order.
	 */
	private final List<String> serverNames;

	/**
	 * Set by checkRepositories during an edit of the server list, read by loadAttributes,
	 * renameRepositoryConfig and getNewRepositoryName, and cleared by endRepositories.
	 */
	private String deletedServer;
	private String newServer;
	private String renamedServerOldName;
	private String renamedServerNewName;
	/**
	 * Snapshot of the group names used by checkGroups; null until loadInitialRepositories or
	 * endGroups sets it.
	 */
	private List<String> oldGroups;
	private String deletedGroup;
	private String renamedGroupOldName;
	private String renamedGroupNewName;
	private Set<String> adminGroups;
	private Set<String> helpdeskGroups;
	/**
	 * Used until updateGroupRights reads the configured rights type.
	 */
	private GroupRightsManagement grmType = GroupRightsManagement.ADMIN_AND_HELPDESK;
	/**
	 * Maps a help-desk group to the user groups its members may manage.
	 */
	private Map<String,Set<String>> helpdeskGroupRights;
	private List<String> oldAttrs;
	private String renamedAttrOldName;
	private String renamedAttrNewName;
	private String deletedAttr;
	private ConfigurationChoice defaultServer;

	public String[] getRepositoryQualifierOptions()
	{
		return qualifierOptions;
	}

	public String[] getAttributeNames()
	{
		// Sorted, because attributeNames is a TreeSet.
		return attributeNames.toArray(new String[0]);
	}

	/**
	 * Returns this server's repository attribute for each name in getAttributeNames order, with ""
	 * for unmapped names. For example, with names [email, phone] and only email mapped to "mail",
	 * the result is ["mail", ""].
	 */
	public String[] getAttributeNamesForRepository(String repos)
	{
		Map<String,String> attrs = getUserAttributesForServer(repos);
		List<String> attrValues = new LinkedList<>();
		for (String name : attributeNames)
		{
			String value = attrs.get(name);
			attrValues.add(value == null ? "" : value);
		}
		return attrValues.toArray(new String[0]);
	}

	/**
	 * Maps a repository attribute to every configured attribute name that uses it; null for a
	 * server unknown to loadAttributes.
	 */
	public Map<String, String[]> getAttributesForRepository(String reposName)
	{
		return reverseAttrs.get(reposName);
	}

	/**
	 * Returns the groups the given administrator may not manage: group names when reposName is
	 * null, otherwise that repository's group definitions. Groups with a blank definition are
	 * dropped first. A full administrator gets an empty set, and a user who is neither
	 * administrator nor help-desk gets every group. For a help-desk user the result depends on
	 * grmType, and ADMIN_ONLY falls through the switch to every group.
	 */
	public Collection<String> getBannedGroups(String adminUser, String reposName)
	{
		Map<String,String> groupDefs;
		Collection<String> allGroups;
		if (reposName == null)
		{
			groupDefs = new TreeMap<>();
			allGroups = getGroupNames();
		}
		else
		{
			groupDefs = getRepositoryGroups(reposName);
			// This is a view of groupDefs' values, so removing blank entries through its iterator
			// also removes them from groupDefs.
			allGroups = groupDefs.values();
		}

		Iterator<String> groupIter = allGroups.iterator();
		while(groupIter.hasNext())
		{
			String groupDef = groupIter.next();
			if (groupDef == null || "".equals(groupDef))
			{
				groupIter.remove();
			}
		}

		PINsafeUser user = ModeManager.getMode().getUser(adminUser);
		try
		{
			if (user == null)
				return allGroups;

			Set<UserRight> rights = user.getRights();
			List<String> userGroups = user.getGroupNames();

			if (rights.contains(UserRight.ADMIN))
				return new TreeSet<>();
			else
			{
				Set<String> bannedGroups = new TreeSet<>();

				if (!rights.contains(UserRight.HELPDESK))
					return allGroups;

				switch (grmType)
				{
				case ADMIN_AND_HELPDESK:
					for (String adminGroup : adminGroups)
					{
						if (reposName == null)
						{
							bannedGroups.add(adminGroup);
							continue;
						}

						String groupDef = reposName == null ? adminGroup : groupDefs.get(adminGroup);

						if (allGroups.contains(groupDef))
							bannedGroups.add(groupDef);
					}

					return bannedGroups;

				// helpdeskGroups also holds every admin group, as set by setAdminGroups, so this
				// mode bans both kinds.
				case HELPDESK_USERS_ONLY:
					for (String adminGroup : helpdeskGroups)
					{
						if (reposName == null)
						{
							bannedGroups.add(adminGroup);
							continue;
						}

						String groupDef = reposName == null ? adminGroup : groupDefs.get(adminGroup);

						if (allGroups.contains(groupDef))
							bannedGroups.add(groupDef);
					}

					return bannedGroups;

				// Bans every group except those granted to any of the user's groups. For example,
				// a user in "HD1" with rights HD1 to {Sales}, and groups Sales and Finance, gets
				// only Finance's entry back.
				case HELPDESK_MANAGED:
					Set<String> allowedGroups = new TreeSet<>();
					for(String groupName : userGroups)
					{
						Set<String> myGroups = helpdeskGroupRights.get(groupName);
						if (myGroups != null)
							for (String group : myGroups)
							{
								String groupDef = reposName == null ? group : groupDefs.get(group);
								if (groupDef != null && !"".equals(groupDef))
									allowedGroups.add(groupDef);
							}
					}
					groupIter = allGroups.iterator();
					while (groupIter.hasNext())
					{
						String groupDef = groupIter.next();
						if (allowedGroups.contains(groupDef))
							groupIter.remove();
					}
				}

				return allGroups;
			}
		}
		finally
		{
			// The user object is closed on every return path once it was found.
			if (user != null)
				user.close();
		}
	}

	/**
	 * A default exists only when exactly one server is loaded; with none or several the result is
	 * null.
	 */
	public RepositoryServer getDefaultServer()
	{
		RepositoryServer server;

		if (reposServersByName.size() == 1)
		{
			server = reposServersByName.values().iterator().next();
			return server;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Like getRepositoryGroups, but without groups that have no definition for this repository.
	 */
	public Map<String, String> getDefinedGroups(String reposName)
	{
		Map<String,String> groups = getRepositoryGroups(reposName);
		Iterator<Map.Entry<String, String>> groupIter = groups.entrySet().iterator();
		while (groupIter.hasNext())
		{
			Map.Entry<String, String> entry = groupIter.next();
			String value = entry.getValue();
			if (value == null || "".equals(value))
				groupIter.remove();
		}
		return groups;
	}

	public String getFixedChoice()
	{
		return fixedChoice;
	}

	public GroupRightsManagement getGroupRightsManagementType()
	{
		return grmType;
	}

	public Map<String, Set<String>> getHelpdeskGroupRights()
	{
		return helpdeskGroupRights;
	}

	/**
	 * Translates a name through the attribute change recorded by checkAttributes: "" for the
	 * deleted attribute, the new name for the renamed one, and the input otherwise. For example,
	 * after "phone" was deleted, "phone" gives "" and "email" gives "email".
	 */
	public String getNewAttrName(String oldName)
	{
		if (oldName == null)
			return null;

		if (deletedAttr != null && deletedAttr.equals(oldName))
			return "";
		else if (renamedAttrOldName != null && renamedAttrOldName.equals(oldName))
			return renamedAttrNewName;

		return oldName;
	}

	/**
	 * Same translation for group names, using the change recorded by checkGroups.
	 */
	public String getNewGroupName(String oldName)
	{
		if (oldName == null)
			return null;

		if (deletedGroup != null && deletedGroup.equals(oldName))
			return "";
		else if (renamedGroupOldName != null && renamedGroupOldName.equals(oldName))
			return renamedGroupNewName;

		return oldName;
	}

	/**
	 * Same translation for server names, using the change recorded by checkRepositories until
	 * endRepositories clears it.
	 */
	public String getNewRepositoryName(String oldName)
	{
		if (oldName == null)
			return null;

		if (deletedServer != null && deletedServer.equals(oldName))
			return "";
		else if (renamedServerOldName != null && renamedServerOldName.equals(oldName))
			return renamedServerNewName;

		return oldName;
	}

	public RepositoryServer getNonUserServer()
	{
		// Reads the current choice from the configuration rather than the cached defaultServer.
		// The "NONE" option yields null unless a server has that name.
		ConfigurationChoice ch = ConfigurationStore.getSection("repository").getGroup("servers").getChoice("nonuservers");
		String name = ch.getValue(false);
		return reposServersByName.get(name);
	}

	/**
	 * Returns group name to definition for the groups the given administrator may manage in one
	 * repository. Administrators get every group and users with neither right get none. For
	 * help-desk users, ADMIN_ONLY gives none, the next two modes remove admin or help-desk groups,
	 * and HELPDESK_MANAGED keeps only groups granted to the user's groups. Groups with blank
	 * definitions are dropped at the end in every case.
	 */
	public Map<String, String> getPermittedGroups(String adminUser, String reposName)
	{
		PINsafeUser user = ModeManager.getMode().getUser(adminUser);
		Map<String,String> emptyGroup = new TreeMap<>();
		if (user == null)
		{
			return emptyGroup;
		}
		try
		{
			Set<UserRight> rights = user.getRights();
			List<String> userGroups = user.getGroupNames();
			Map<String,String> groups = getRepositoryGroups(reposName);

			if (!rights.contains(UserRight.ADMIN))
			{
				if (!rights.contains(UserRight.HELPDESK))
					return emptyGroup;
				else
					switch (grmType)
					{
					case ADMIN_ONLY:
						return emptyGroup;

					case ADMIN_AND_HELPDESK:
						for (String admin : adminGroups)
							groups.remove(admin);
						break;

					case HELPDESK_USERS_ONLY:
						for (String admin : helpdeskGroups)
							groups.remove(admin);
						break;

					case HELPDESK_MANAGED:
						Set<String> allowedGroups = new TreeSet<>();
						for(String groupName : userGroups)
						{
							Set<String> myGroups = helpdeskGroupRights.get(groupName);
							if (myGroups != null)
								allowedGroups.addAll(myGroups);
						}
						Iterator<String> groupIter = groups.keySet().iterator();
						while (groupIter.hasNext())
						{
							String groupName = groupIter.next();
							if (!allowedGroups.contains(groupName))
								groupIter.remove();
						}
					}
			}

			Iterator<Map.Entry<String, String>> groupIter = groups.entrySet().iterator();
			while (groupIter.hasNext())
			{
				Map.Entry<String, String> entry = groupIter.next();
				String value = entry.getValue();
				if (value == null || "".equals(value))
					groupIter.remove();
			}
			return groups;
		}
		finally
		{
			user.close();
		}
	}

	/**
	 * Uses the server id stored with the user in the database. When there is no database, user,
	 * positive id or loaded server for it, falls back to the single default server, which may give
	 * null.
	 */
	public ReadOnlyRepository getRepositoryForUser(String username)
	{
		Database d = DatabaseManager.getDatabase();
		if (d != null)
		{
			PINsafeUser user = d.getUser(username);
			if (user != null)
			{
				try
				{
					int serverID = user.getServerID();
					if (serverID > 0)
					{
						RepositoryServer reposServer = reposServersById.get(serverID);
						if (reposServer != null)
							return reposServer.getRepository();
					}
				}
				finally
				{
					user.close();
				}
			}
		}

		RepositoryServer reposServer = getDefaultServer();
		return reposServer == null ? null : reposServer.getRepository();
	}

	public ReadOnlyRepository getRepositoryInstance(String name)
	{
		RepositoryServer server = getServer(name);
		if (server == null)
			return null;
		return server.getRepository();
	}

	public Class<? extends ReadOnlyRepository> getRepositoryType(String name)
	{
		// The key is a repository type id, as used by loadRepositories.
		return reposClasses.get(name);
	}

	ConfigurationChoice getRepositoryTypes()
	{
		return repositoryChoice;
	}

	public RepositoryServer getServer(String name)
	{
		if (reposServersByName.containsKey(name))
			return reposServersByName.get(name);
		return null;
	}

	/**
	 * Loaded servers answer from memory; other ids are looked up in the database.
	 */
	public String getServerNameById(int serverid)
	{
		if (reposServersById.containsKey(serverid))
		{
			return reposServersById.get(serverid).getServerName();
		}
		else
		{
			return DatabaseManager.getDatabase().getServerName(serverid);
		}
	}

	public int getServerCount()
	{
		return reposServersByName.size();
	}

	/**
	 * A name mapped to a null server gives 0; names not loaded are looked up in the database.
	 */
	public int getServerId(String name)
	{
		if (reposServersByName.containsKey(name))
		{
			RepositoryServer server = reposServersByName.get(name);
			return server == null ? 0 : server.getServerID();
		}
		else
		{
			return DatabaseManager.getDatabase().getServerID(name);
		}
	}

	/**
	 * Callers get the live list, so any change they make also changes the manager's server names.
	 */
	public List<String> getServerNames()
	{
		return serverNames;
	}

	/**
	 * Keeps configuration order and skips names without a loaded server.
	 */
	public List<RepositoryServer> getServers()
	{
		List<RepositoryServer> servers = new LinkedList<>();
		for (String name : getServerNames())
		{
			RepositoryServer server = reposServersByName.get(name);
			if (server != null)
				servers.add(server);
		}
		return servers;
	}

	public String getSyncRule(String attributeName)
	{
		// Null or unconfigured names give "local", the same value as LOCAL.
		if(attributeName != null && attributesAndSyncRule.get(attributeName) != null)
			return attributesAndSyncRule.get(attributeName);

		return "local";
	}

	public Set<String> getDefinedAttributes()
	{
		// A sorted copy, so callers cannot change the sync-rule map through it.
		return new TreeSet<>(attributesAndSyncRule.keySet());
	}

	RepositoryManager.RepositoryData getTypeData(String name)
	{
		return reposData.get(name);
	}

	public Map<String, String> getUserAttributes()
	{
		Map<String,String> attrs = new TreeMap<>();

		// The "-" entry is a placeholder for choosing no attribute; every other entry maps a name
		// to itself.
		attrs.put("-", "transport_attributes_none");
		for (String name : attributeNames)
			attrs.put(name, name);

		return attrs;
	}

	public Map<String, String> getUserAttributesForServer(String server)
	{
		return attributes.get(server);
	}

	public boolean isPhoneAttribute(String name)
	{
		return phoneAttributes == null ? false : phoneAttributes.contains(name);
	}

	public boolean isLocalAttribute(String name)
	{
		return localAttributes == null ? false : localAttributes.contains(name);
	}

	public boolean isPrefixedAttribute(String name)
	{
		return prefixedAttributes == null ? false : prefixedAttributes.contains(name);
	}

	public boolean isSuffixedAttribute(String name)
	{
		return suffixedAttributes == null ? false : suffixedAttributes.contains(name);
	}

	/**
	 * Rebuilds every attribute cache from scratch out of the attribute list and the current
	 * servers, and returns an error phrase, or "" when all entries are valid. Only the first blank
	 * or duplicate name is handled: loading stops there and that entry is deleted afterwards, so
	 * later entries are loaded on the next call.
	 */
	private String loadAttributes()
	{
		String error = "";

		attributes = new TreeMap<>();
		attributesAndSyncRule = new TreeMap<>();
		reverseAttrs = new TreeMap<>();
		attributeNames = new TreeSet<>();
		phoneAttributes = new TreeSet<>();
		prefixedAttributes = new TreeSet<>();
		suffixedAttributes = new TreeSet<>();

		ConfigurationList attrList = attrsGroup.getList("attributes");

		// This is the live serverNames list, so the deleted and renamed server adjustments below
		// also change the manager's list.
		List<String> localServerNames = getServerNames();

		// Registering the map with the current server names gives each entry's "attribute" map a
		// key per server before the deleted or renamed keys are adjusted.
		attrList.registerMap("attribute", localServerNames, "");

		if (deletedServer != null)
		{
			attrList.removeMapString("attribute", deletedServer);
			localServerNames.remove(deletedServer);
		}

		if (renamedServerOldName != null)
		{
			attrList.replaceMapString("attribute", renamedServerOldName, renamedServerNewName);
			// Only when the new name is not yet listed is the old name swapped out, so the new
			// name never appears twice.
			if (!localServerNames.contains(renamedServerNewName))
			{
				localServerNames.remove(renamedServerOldName);
				localServerNames.add(renamedServerNewName);
			}
		}

		for (String serverName : localServerNames)
		{
			Map<String,String> attrs = new TreeMap<>();
			attributes.put(serverName, attrs);
			Map<String,String[]> revAttrs = new TreeMap<>();
			reverseAttrs.put(serverName, revAttrs);
		}

		int toDelete = -1;

		for (int i = 0; i < attrList.length(); i++)
		{
			String attrName = attrList.getString(i, "name");

			if (attrName == null || "".equals(attrName))
			{
				error = LanguageStore.getPhrase("ERR_NO_TRANSPORT_ATTR_NAME");
				toDelete = i;
				break;
			}

			if (attributeNames.contains(attrName))
			{
				error = LanguageStore.getPhrase("ERR_DUPLICATE_TRANSPORT_ATTR", attrName);
				toDelete = i;
				break;
			}

			attributeNames.add(attrName);

			if (attrList.getBoolean(i, "phoneattr"))
				phoneAttributes.add(attrName);

			// An unknown qualifier value falls back to None instead of failing the whole load.
			String qualifierSetting = attrList.getChoice(i, "reposattrqual").getValue();
			DomainQualifierFormat qualifierFormat = DomainQualifierFormat.None;
			if (qualifierSetting != null && !"".equals(qualifierSetting))
				try
				{
					qualifierFormat = Enum.valueOf(DomainQualifierFormat.class, qualifierSetting);
				}
				catch (IllegalArgumentException e)
				{
					qualifierFormat = DomainQualifierFormat.None;
				}

			switch (qualifierFormat)
			{
			case Prefix:
				prefixedAttributes.add(attrName);
				break;

			case Suffix:
				suffixedAttributes.add(attrName);
				break;
			}
			
			// platformandpushid is always local
			if(attrName.equals(ATTR_PLATFORM_AND_PUSH_ID))
				attributesAndSyncRule.put(attrName, LOCAL);
			else
			{
				String syncRule = attrList.getChoice(i, "syncrule").getValue();
				attributesAndSyncRule.put(attrName, syncRule);
			}

			for (String serverName : localServerNames)
			{
				Map<String,String> attrs = attributes.get(serverName);
				Map<String,String[]> revAttrs = reverseAttrs.get(serverName);

				// The server named newServer is the one just created, so its blank mappings are
				// filled from its repository's default attributes and written back to the
				// configuration.
				Map<String, String> defaultAttrs = getRepositoryInstance(serverName).getDefaultAttributes();
				String attrValue = attrList.getMapString(i,"attribute", serverName);
				if (serverName.equals(newServer) && (attrValue == null || "".equals(attrValue)))
				{
					if (defaultAttrs.containsKey(attrName))
					{
						attrValue = defaultAttrs.get(attrName);
					}
					if (attrValue != null && !"".equals(attrValue))
						attrList.setMapString(i,"attribute", serverName, attrValue);
				}

				if (attrValue != null && !"".equals(attrValue))
				{
					attrs.put(attrName, attrValue);
					// Several attribute names can share one repository attribute. For example,
					// email and altusername both mapped to "mail" give "mail" to ["email",
					// "altusername"], in list order.
					if (revAttrs.containsKey(attrValue))
					{
						String[] oldAttrs = revAttrs.get(attrValue);
						String[] newAttrs = Arrays.copyOf(oldAttrs, oldAttrs.length + 1);
						newAttrs[oldAttrs.length] = attrName;
						revAttrs.put(attrValue, newAttrs);
					}
					else
					{
						revAttrs.put(attrValue, new String[] {attrName});
					}
				}
			}

		}

		if (toDelete >= 0)
		{
			attrList.deleteElement(toDelete);
		}

		return error;
	}

	public void loadInitialRepositories()
	{
		// Forces every listed server to be created again, then snapshots the group names so the
		// first checkGroups can detect changes.
		loadRepositories(true);
		oldGroups = getGroupNames();
	}

	/**
	 * Rebuilds the type registry and the type choice from the types list, then walks the server
	 * list creating or reusing server objects, then fixes group definitions for XML servers and
	 * reloads attributes. With forceReload false, servers already in reposServersByName are
	 * reused. Returns error phrases.
	 */
	private synchronized List<String> loadRepositories(boolean forceReload)
	{
		List<String> retVal = new ArrayList<>();
		int reposCount = repositoryList.length();
		// Replaced on every call, so types removed from the list disappear from getTypeData.
		reposData = new java.util.Hashtable<>(reposCount);

		ConfigurationList serverList = repositorySection.getGroup("servers").getList("servers");
		repositoryChoice = serverList.getBaseChoice("type");
		repositoryChoice.clearOptions();

		for (int i = 0; i < reposCount; i++)
		{
			String id = repositoryList.getString(i, "id");
			// A duplicate id is reported and skipped, so the first entry with that id wins.
			if (reposData.containsKey(id))
			{
				// duplicate module name
				logger.error("LOG_DUPLICATE_REPOSITORY_ID", id);
				retVal.add(LanguageStore.getPhrase("LOG_DUPLICATE_REPOSITORY_ID", id));
				continue;
			}
			String reposClass = repositoryList.getString(i, "class");
			if (id.length() > 0 && reposClass.length() > 0)
			{
				if (!reposClasses.containsKey(reposClass))
				{

					try
					{
						this.reposClasses.put(id, (Class<? extends ReadOnlyRepository>) Class.forName(reposClass));
					}
					catch (ClassNotFoundException x)
					{
						logger.error("LOG_REPOSITORY_LOAD_FAILED", id, x);
						retVal.add(LanguageStore.getPhrase("LOG_REPOSITORY_LOAD_FAILED", id, x));
						continue;
					}
					catch (java.lang.ClassCastException x)
					{
						logger.error("LOG_REPOSITORY_LOAD_FAILED", id, x);
						retVal.add(LanguageStore.getPhrase("LOG_REPOSITORY_LOAD_FAILED", id, x));
						continue;
					}
				}

				repositoryChoice.registerOption(id, true);
				reposData.put(id, new RepositoryData(id, reposClass));
			}
		}

		this.serverNames.clear();

		List<String> xmlServers = new LinkedList<>();

		// idx advances only when an entry is kept; a blank entry is deleted, so the next entry
		// moves to the same index.
		for(int idx=0; idx < serverList.length(); ){

			String name = serverList.getString(idx, "name");
			if (name != null && !"".equals(name.trim()))
			{
				String newServerName = Utility.getLegalRepositoryName(name);
				if (!name.equals(newServerName))
				{
					name = newServerName;
					serverList.setString(idx, "name", name);
				}

				this.serverNames.add(name);

				RepositoryServer server;

				if (reposServersByName.containsKey(name) && !forceReload)
					server = reposServersByName.get(name);
				else
				{
					server = RepositoryServer.getLoadedRepository(this, name, idx, retVal);
					reposServersByName.put(name, server);
				}
				// Updated for reused servers too, so ids stay mapped after every load.
				reposServersById.put(server.getServerID(), server);

				if (server.getRepositoryType().equalsIgnoreCase("xml"))
					xmlServers.add(name);

				idx++;
			}
			else
			{
				serverList.deleteElement(idx);
			}
		}

		createDefaultServerList(repositorySection.getGroup("servers"));

		ConfigurationGroup groups = repositorySection.registerGroup("groups");
		ConfigurationList groupList = groups.getList("groups");
		// Registered again now that serverNames holds the loaded names, so each group gets a
		// definition key per server.
		groupList.registerMap("definition", getServerNames(), "");

		for (String xmlServer : xmlServers)
		{
			// An XML server with no group definitions at all gets each group's own name as its
			// definition. For example, server "Local" gets "PINsafeUsers" defined as
			// "PINsafeUsers".
			boolean setDefs = true;

			for (int idx = 0; idx < groupList.length(); idx++)
			{
				String def = groupList.getMapString(idx, "definition", xmlServer);
				if (def != null && !"".equals(def))
				{
					setDefs = false;
					break;
				}
			}

			if (setDefs)
			{
				for (int idx = 0; idx < groupList.length(); idx++)
				{
					groupList.setMapString(idx,"definition", xmlServer, groupList.getString(idx, "name"));
				}
			}
		}
		
		loadAttributes();

		return retVal;
	}

	/**
	 * Records a type name only if its class can be instantiated with the no-argument constructor;
	 * the instance is discarded. A failure is logged and the name stays unregistered.
	 */
	void registerRepositoryType(String typeName, Class<? extends ReadOnlyRepository> typeClass)
	{
		if (reposTypes.contains(typeName))
			return;

		try
		{
			typeClass.newInstance();
			reposTypes.add(typeName);
		}
		catch (InstantiationException e)
		{
			logger.fatal("Unable to register repository type: " + typeName);
		}
		catch (IllegalAccessException e)
		{
			logger.fatal("Unable to register repository type: " + typeName);
		}
	}

	/**
	 * Dispatches by the changed group's name: "groups", "servers", "grouprights" and "attributes"
	 * rebuild their own caches. A repository group named after a loaded server reloads just that
	 * server. Any other repository group reloads servers without forcing, and any group from
	 * another section forces a full reload.
	 */
	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages)
	{
		String groupName = group.getName();
		
		if (groupName.equals("groups"))
		{
			checkGroupNames(group, errors, infoMessages);
			loadAttributes();
			setAdminGroups(group);
		}
		else if (groupName.equals("servers"))
		{
			errors.addAll(loadRepositories(false));
			createDefaultServerList(group);
			// Runs after loadRepositories, so the rename recorded by checkRepositories also
			// reaches group definitions and the section's group names.
			renameRepositoryConfig();
		}
		else
		{
			if (groupName.equals("grouprights"))
				errors.addAll(updateGroupRights(group));
			else
			{
				if (groupName.equals("attributes"))
					errors.add(loadAttributes());
				else
				{
					if (group.getSectionName().equals("repository"))
					{
						RepositoryServer server = getServer(groupName);
						if (server != null)
						{
							int idx = 0;
							ConfigurationList serverList = ConfigurationStore.getSection("repository").registerGroup("servers").getList("servers");
							// Finds the server's position in the list, or stops at the list length
							// if it is not found.
							while (idx < serverList.length() && !groupName.equals(serverList.getString(idx, "name")))
								idx++;
							try
							{
								server.reloadRepository(this, idx, errors);
							}
							catch (NumberFormatException e)
							{
								// Takes the text between the first pair of double quotes in the
								// exception text. For example, For input string: "abc" gives
								// Invalid LDAP URL: "abc".
								String errorString = "Invalid LDAP URL: \"" + e.toString().split("\"")[1] + "\"";
								logger.error(errorString);
								errors.add(errorString);
							}
						}
						else
							errors.addAll(loadRepositories(false));
					}
					else
						errors.addAll(loadRepositories(true));
				}
			}
		}
	}

	public List<String> reloadRepositories()
	{
		return loadRepositories(true);
	}

	/**
	 * Removes the server's configuration group and its group definitions, removes its database
	 * entry when deleteUsers is set, and then drops it from both lookup maps. The server must be
	 * in reposServersByName.
	 */
	private void removeServer(String serverName, boolean deleteUsers)
	{
		ConfigurationSection section = ConfigurationStore.getSection("repository");
		section.removeGroup(serverName);
		ConfigurationGroup groups = section.getGroup("groups");
		ConfigurationList list = groups.getList("groups");
		list.removeMapString("definition", serverName);

		if (deleteUsers)
		{
			Database database = DatabaseManager.getDatabase();
			if (database != null)
				database.removeServer(serverName);

			logger.info("LOG_REPOSITORY_DELETED", serverName);
		}
		else
		{
			logger.info("LOG_REPOSITORY_REMOVED", serverName);
		}

		RepositoryServer svr = reposServersByName.get(serverName);
		int serverID = svr.getServerID();

		reposServersByName.remove(serverName);
		reposServersById.remove(serverID);
	}

	/**
	 * Applies the server rename recorded by checkRepositories to group definitions, the section's
	 * group names and serverNames. Nothing happens when no rename is recorded.
	 */
	private void renameRepositoryConfig()
	{
		ConfigurationSection section = ConfigurationStore.getSection("repository");
		ConfigurationList list = section.getGroup("groups").getList("groups");

		if (renamedServerOldName != null)
		{
			list.replaceMapString("definition", renamedServerOldName, renamedServerNewName);

			section.renameGroup(renamedServerOldName, renamedServerNewName);
			if (!serverNames.contains(renamedServerNewName))
			{
				serverNames.remove(renamedServerOldName);
				serverNames.add(renamedServerNewName);
			}
		}
	}

	/**
	 * Admin groups are added to helpdeskGroups as well, so modes that ban help-desk groups also
	 * ban admin groups.
	 */
	private void setAdminGroups(ConfigurationGroup group)
	{
		if (adminGroups == null)
			adminGroups = new TreeSet<>();
		else
			adminGroups.clear();
		
		if (helpdeskGroups == null)
			helpdeskGroups = new TreeSet<>();
		else
			helpdeskGroups.clear();
		
		ConfigurationList groupsList = group.getList("groups");
		for (int idx = 0; idx < groupsList.length(); idx++ )
		{
			if (groupsList.getBoolean(idx, "admin"))
			{
				adminGroups.add(groupsList.getString(idx, "name"));
				helpdeskGroups.add(groupsList.getString(idx, "name"));
			}
			else if (groupsList.getBoolean(idx, "helpdesk"))
				helpdeskGroups.add(groupsList.getString(idx, "name"));
		}
	}

	/**
	 * Only for an empty list: index 0 becomes the users group and index 1 the admin group, both
	 * enabled for single, dual, telephony and token. Only the admin group has "admin" set.
	 */
	private void setDefaultGroups(ConfigurationList groupList)
	{
		if (groupList.length() == 0)
		{
			groupList.setString(0, "name", USERS_GROUP);
			groupList.setBoolean(0, "single", true);
			groupList.setBoolean(0, "dual", true);
			groupList.setBoolean(0, "telephony", true);
			groupList.setBoolean(0, "token", true);
			groupList.setBoolean(0, "admin", false);
			groupList.setBoolean(0, "helpdesk", false);
			groupList.setBoolean(0, "pinless", false);
			groupList.setBoolean(0, "oath", false);
			
			groupList.setString(1, "name", ADMIN_GROUP);
			groupList.setBoolean(1, "single", true);
			groupList.setBoolean(1, "dual", true);
			groupList.setBoolean(1, "telephony", true);
			groupList.setBoolean(1, "token", true);
			groupList.setBoolean(1, "admin", true);
			groupList.setBoolean(1, "helpdesk", false);
			groupList.setBoolean(1, "pinless", false);
			groupList.setBoolean(1, "oath", false);
		}
	}

	/**
	 * Records what the pending edit deleted, created or renamed, for the change methods and
	 * getNew*Name to use.
	 */
	@Override
	public void setup(ConfigurationGroup group, List<String> errors)
	{
		if (group.getName().equals("groups"))
			checkGroups(group, errors);
		else if (group.getName().equals("servers"))
			checkRepositories(group, errors);
		else if (group.getName().equals("attributes"))
			checkAttributes(group, errors);
	}

	/**
	 * Clears the recorded change and refreshes the snapshots for the next edit.
	 */
	@Override
	public void teardown(ConfigurationGroup group, List<String> errors)
	{
		if (group.getName().equals("groups"))
			endGroups();
		else if (group.getName().equals("servers"))
			endRepositories();
		else if (group.getName().equals("attributes"))
			endAttributes();
	}
	
	/**
	 * Rebuilds grmType and helpdeskGroupRights from the configuration. Each row grants one
	 * help-desk group the right to manage one user group, and repeated rows collapse in the
	 * TreeSet. For example, rows (HD1, Sales) and (HD1, Finance) give HD1 to {Finance, Sales}. The
	 * returned list is always empty.
	 */
	private List<String> updateGroupRights(ConfigurationGroup group)
	{
		List<String> errors = new LinkedList<>();
		
		// Enum.valueOf throws IllegalArgumentException when the stored value is not a constant
		// name.
		grmType = Enum.valueOf(GroupRightsManagement.class, group.getChoice("rightstype").getValue());

		if (helpdeskGroupRights == null)
			helpdeskGroupRights = new TreeMap<>();
		else
			helpdeskGroupRights.clear();

		ConfigurationList rightsList = group.getList("grouprights");
		
		for (int idx = 0; idx < rightsList.length(); idx++)
		{
			String userGroupName = rightsList.getString(idx, "usergroup");
			String helpdeskGroupName = rightsList.getString(idx, "helpdeskgroup");
			
			Set<String> hdRights = helpdeskGroupRights.get(helpdeskGroupName);
			if (hdRights == null)
			{
				hdRights = new TreeSet<>();
				helpdeskGroupRights.put(helpdeskGroupName, hdRights);
			}
			
			hdRights.add(userGroupName);
		}
		
		return errors;
	}
	
	private String fixedChoice;
	/**
	 * Server name to a map from configured attribute name to repository attribute.
	 */
	private Map<String,Map<String,String>> attributes;
	private Map<String, String> attributesAndSyncRule;
	/**
	 * Inverse of attributes, per server.
	 */
	private Map<String,Map<String,String[]>> reverseAttrs;
	private Set<String> attributeNames;
	private Set<String> phoneAttributes;
	private Set<String> prefixedAttributes;
	private Set<String> suffixedAttributes;
	private final ConfigurationList repositoryList;
	private final String[] qualifierOptions;
	/**
	 * Keyed by repository type id, filled by loadRepositories.
	 */
	private final Hashtable<String, Class<? extends ReadOnlyRepository>> reposClasses;
	private Map<String, RepositoryManager.RepositoryData> reposData;
	/**
	 * The "type" choice of the server list, whose options are the valid type ids.
	 */
	private ConfigurationChoice repositoryChoice;
	private ConfigurationChoice syncRuleChoice;
	private final ConfigurationSection repositorySection;
	private final ConfigurationGroup attrsGroup;
	private final String NO_DEFAULT_SERVER = "NONE";

	/**
	 * Finds the server for a domain name, ignoring case and one trailing backslash on either side.
	 * A server whose domain qualifier matches wins and stops the search. Otherwise the first
	 * server whose name matches is returned, in HashMap iteration order, or null. For example,
	 * "CORP\" matches a qualifier "corp\", or else a server named "Corp".
	 */
	public RepositoryServer getServerForDomain(String domain)
	{
		if (domain == null || "".equals(domain))
			return null;
		
		if (domain.endsWith("\\"))
			domain = domain.substring(0, domain.length() - 1);
		
		RepositoryServer qualifierMatch = null;
		RepositoryServer nameMatch = null;
		
		for (RepositoryServer server : reposServersByName.values())
		{
			String prefix = server.getRepository().getDomainQualifier();
			if (prefix != null && !"".equals(prefix))
			{
				if (prefix.endsWith("\\"))
					prefix = prefix.substring(0, prefix.length() - 1);

				if (domain.equalsIgnoreCase(prefix))
				{
					qualifierMatch = server;
					break;
				}
			}
			
			// fall back to a server whose name matches the domain
			if (nameMatch == null && server.getServerName().equalsIgnoreCase(domain))
				nameMatch = server;
		}
		
		return qualifierMatch != null ? qualifierMatch : nameMatch != null ? nameMatch : null;
	}
	
}
