package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.ManagerImpl;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.user.database.DatabaseException;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * User repository manager class. Manages servers and repository types, and
 * synchronising database and repository contents.
 */
public class RepositoryManager extends ManagerImpl {
    /** Class logger. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RepositoryManager.class);
    
    /*
     * Class static fields
     */
    /** Map of repository class by repository type. */
    private static Hashtable<String, Class<? extends ReadOnlyRepository>> reposClasses;
    /** Repository list read from configuration file. */
    private static ConfigurationList repositoryList;
    /** Map of loading user repository servers by server ID. */
    private static Map<Integer, RepositoryServer> reposServersById;
    /** Map of loading user repository servers by server name. */
    private static Map<String, RepositoryServer> reposServersByName;
    
    /**
     * Class for caching repository type information.
     */
    static class RepositoryData {
        /** Repository type ID. */
        public final String id;
        /** Class name of repository type. */
        public final String reposClass;
        
        /**
         * Create from repository type ID and class name of repository type.
         *
         * @param id - type ID
         * @param reposClass - class name
         */
        public RepositoryData(String id, String reposClass) {
            this.id = id;
            this.reposClass = reposClass;
        }
    };

    /**
     * Helper function to get the configuration element name for the given type.
     *
     * @param type
     *            - the type ID
     * @return element name
     */
    static String getElementName(String type) {
    	return elementName(type);
    }
    
    /**
     * Private helper function to get repository goups, shared by public methods
     * that return group information.
     *
     * @param groups
     *            Map to load with groups
     * @param server
     *            Server name or <code>null</code> to get all groups irrespective
     *            of their existence on servers
     */
    private static void getGroups(Map<String, String> groups, String server) {
    	// Get list of groups and names and mapped names;
    	ConfigurationList list = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
    	for (int i = 0; i < list.length(); i++) {
    		// Rows with a null name are skipped, so they appear in neither the display map nor the
    		// per-server map.
    		String name = list.getString(i, "name");
    		if (name != null) {
    			// With no server, every group maps to its own name. With a server, a group with no
    			// definition for it maps to "" rather than being left out, so callers always see
    			// every named group.
    			if (server == null)
    				groups.put(name, name);
    			else {
    				String group = list.getMapString(i, "definition", server);
    				if (group == null)
    					group = "";
    				groups.put(name, group);
    			}
    		}
    	}
    }
    
    /**
     * Singleton instantiation function.
     *
     * @return The single instance
     */
    public synchronized static RepositoryManager getInstance() {
        logger.debugEntering();
    	// The instance is built when Holder is first touched. Class initialisation guarantees the
    	// constructor runs only once.
    	RepositoryManager rv = Holder.instance;
        logger.debugLeaving(rv);
        return rv;
    }
    
    /**
     * Get the mapping of server group names for the given server. This returns
     * an empty map if no such server exists.
     *
     * @param server
     *            Name of repositry server.
     * @return Map of all groups against repository names
     */
    public static Map<String, String> getRepositoryGroups(String server) {
    	HashMap<String, String> rv = new HashMap<String, String>();
    	getGroups(rv, server);
    	return rv;
    }
    
    /**
     * Get all repository group names for display. This returns the
     * LanguageStore phrase key values so that translations are returned on
     * demand.
     *
     * @return Map of all groups against repository group names
     * @param includeBlankGroups
     *            Set to <code>true</code> to include the blank group
     */
    public static Map<String, String> getRepositoryGroupsForDisplay(boolean includeBlankGroups) {
   		// The TreeMap keeps group names sorted. Because getGroups runs after the "-" entry is
   		// added, a group actually named "-" would replace that phrase key.
   		Map<String, String> rv = new TreeMap<String, String>();
    	if (includeBlankGroups)
    		rv.put("-", "repository_groups_any_group");
    	else
    		rv.put("-", "repository_groups_no_group");
    	getGroups(rv, null);
    	return rv;
    }
    
    /**
     * Private constructor for singleton.
     */
    private RepositoryManager() {
    	super();
        logger.debugEntering();
		repositorySection = ConfigurationStore.getSection("repository");
    	
    	// Add repository list and types
    	ConfigurationGroup pane = repositorySection.getGroup("servers");
		ConfigurationList list = pane.getList("servers");
		list.registerString("name", "");
		// The type choice starts with no options; loadRepositories fills it from the types list.
		list.registerChoice("type", new String[0]);

		// Register the group deletion on user list
		pane.registerBoolean("deleteusers", false);
		// The manager listens so that edits to the server list reach reloadConfiguration.
		pane.addListener(this);
		
		// Get repository (server) types
		pane = repositorySection.getGroup("types");
		repositoryList = pane.getList("classes");

		repositoryList.registerString("id", "");
		repositoryList.registerString("class", "");
		
		// Initialise repository objects
		reposClasses = new Hashtable<String, Class<? extends ReadOnlyRepository>>();
		reposServersByName = new HashMap<String, RepositoryServer>();
		reposServersById = new HashMap<Integer, RepositoryServer>();
		serverNames = new LinkedList<String>();
		
		// Get repository group mapping
		pane = repositorySection.getGroup("groups");
		list = pane.getList("groups");
		list.registerString("name", "");
		// serverNames is still empty here, so the map starts with no server keys. loadRepositories
		// registers it again once the names are known.
		list.registerMap("definition", getServerNames(), "");
		list.registerBoolean("single", false);
		list.registerBoolean("dual", false);
		list.registerBoolean("token", false);
		list.registerBoolean("admin", false);
		list.registerBoolean("helpdesk", false);
		list.registerBoolean("pinless", false);

		// Add this as configuration listener on servers
		for (ConfigurationGroup group : repositorySection.getGroups()) {
			group.addListener(this);
		}
		
		// Reload on database configuration change
		ConfigurationSection database = ConfigurationStore.getSection("database");
		// A change to the general database settings also triggers reloadConfiguration, and with it
		// a full reload.
		database.getGroup("general").addListener(this);
		
        logger.debugLeaving();
    }
    
    /** Section holding data for UI module. */
    private ConfigurationSection repositorySection;
    /** List of repository types. */
    private ConfigurationChoice repositoryChoice;
    /** Map of repository data keyed by type ID. */
    private Map<String, RepositoryData> reposData;
    /** Names of repository types whose configuration has been registered. */
	private Set<String> reposTypes = new HashSet<String>();
	/** List of server names. */
    private List<String> serverNames;
    /** Fixed repository choice name or <code>null</code>. */
    private String fixedChoice;
    
    /**
     * Get a server to use if there is only one configured, otherwise return
     * <code>null</code>.
     *
     * @return repository server
     */
    public RepositoryServer getDefaultServer() {
        RepositoryServer rv = null;
        if (reposServersByName.size() == 1) {
        	// A server is only returned when exactly one is known by name; zero or several servers
        	// give null.
        	rv = getLoadedServer(reposServersByName.values().iterator().next());
        }
        return rv;
    }
    
    /**
     * Get the fixed choice name being the only configured repository or
     * <code>null</code>.
     *
     * @return Fixed choice name
     */
    public String getFixedChoice() {
        return fixedChoice;
    }
    
    /**
     * Private method to load a server and return it, being a convenience method
     * to do all the things that often need to be done when loading a server.
     *
     * @param server
     *            Server to load.
     * @return Argument <code>server</code>, now loaded.
     */
    private RepositoryServer getLoadedServer(RepositoryServer server) {
    	// Servers that are already loaded are returned unchanged, and null passes straight
    	// through.
    	if (server != null && !server.isLoaded()) {
			String name = server.getServerName();
			int index = getServerNames().indexOf(name);
			if (index >= 0)
				server.loadRepository(this, name, repositorySection.getGroup("servers").getList("servers"), index);
    	}
    	return server;
    }

    /**
     * Get the class for the repository of the given type. This gives
     * access to non UI module information.
     *
     * @param type
     *            - the ID of the repository type
     * @return the class of the repository like <code>XmlRepository</code>
     */
    Class<? extends ReadOnlyRepository> getRepositoryType(String type) {
    	return reposClasses.get(type);
    }
    
    /**
     * Get the repository types list to implement a choice in the GUI.
     *
     * @return All available repository server types
     */
    ConfigurationChoice getRepositoryTypes() {
    	return repositoryChoice;
    }
    
    /**
     * Get a loaded user repository server given its name.
     *
     * @param name
     *            Server name
     * @return Loaded user repository server with the specified name or
     *         <code>null</code>
     */
    public RepositoryServer getServer(String name) {
        // An unknown name gives null, not the default server.
        return getLoadedServer(reposServersByName.containsKey(name) ? reposServersByName.get(name) : null);
    }
    
    /**
     * Get the number of loadable servers.
     *
     * @return Number of servers
     */
    public int getServerCount() {
    	// This counts every server known by name, whether or not it loaded.
    	return reposServersByName.size();
    }

    /**
     * Get a loaded user repository server for a given user.
     *
     * @param userName
     *            User name
     * @return The loaded server for the named user. Gets the default server via
     *         a call to <code>getDefaultServer</code> if no user/server can be
     *         found.
     */
    public RepositoryServer getServerForUser(String userName) {
    	Database database = DatabaseManager.getDatabase();
    	if (database != null) {
	    	PINsafeUser user = database.getUser(userName);
	    	// This is a user that exists
	    	if (user != null) {
		        try {
		            int serverID = user.getServerID();
		            // A user with no server ID (zero or negative) falls back to the default
		            // server. A positive ID with no matching server gives null rather than the
		            // default.
		            if (serverID > 0)
		    			return getLoadedServer(reposServersById.get(serverID));
		        } finally {
		            // The user is closed even when the method returns early from inside the try.
		            user.close();
		        }
	    	}
    	}
        return getDefaultServer();
    }
    
    /**
     * Get the list of server names.
     *
     * @return List of server names
     */
    public List<String> getServerNames() {
        // This returns the manager's own list, not a copy. reloadConfiguration removes entries
        // from it before loadRepositories rebuilds it.
        return serverNames;
    }
    
    /**
     * Get the list of loaded servers.
     *
     * @return List of loaded user repository servers.
     */
    public List<RepositoryServer> getServers() {
        List<RepositoryServer> rv = new LinkedList<RepositoryServer>();
        for (String serverName : getServerNames()) {
        	// Entries follow serverNames order; a name without a server object gives a null entry.
        	rv.add(reposServersByName.get(serverName));
        }
        return rv;
    }
    
    /**
     * Get information for a given repository type.
     *
     * @param type
     *            - the ID of the repository type
     * @return the data relating to the repository type
     */
    RepositoryData getTypeData(String type) {
    	return reposData.get(type);
    }
    
    /**
     * Load all repositories. This reads the repository information and creates
     * the internal data structures. Return value is the messages for servers
     * which have failed.
     *
     * @return Messages for servers that failed
     */
    public synchronized String loadRepositories() {
        logger.debugEntering();
    	List<String> messages = new ArrayList<String>();
    	
        // Get list of repository server names, and types
		int count = repositoryList.length();
		// Type data is rebuilt on every load, so types removed from the configuration disappear.
		reposData = new Hashtable<String, RepositoryData>(count);
		ConfigurationGroup pane = repositorySection.getGroup("servers");
		ConfigurationList servers = pane.getList("servers");
    	repositoryChoice = servers.getBaseChoice("type");
    	// Options are cleared first so the choice offers only the types registered in this pass.
    	repositoryChoice.clearOptions();
    	// Get the base config for repositories which exist on servers
    	ConfigurationSection repTemplates = ConfigurationStore.getSection("repositorytemplates");
		for (int i = 0; i < count; i++) {
			String id = repositoryList.getString(i, "id");
			// Skip duplicate IDs
			if (reposData.containsKey(id)) {
				logger.error("LOG_DUPLICATE_REPOSITORY_ID", id);
				messages.add(LanguageStore.getPhrase("LOG_DUPLICATE_REPOSITORY_ID", id));
			} else {
				String clsName = repositoryList.getString(i, "class");
				// Rows with a blank ID or blank class name are skipped without a message.
				if (id.length() > 0 && clsName.length() > 0) {
					// Load repository class for this type if not already present
					if (!reposClasses.containsKey(clsName)) {
						try {
							reposClasses.put(id, Class.forName(clsName).asSubclass(ReadOnlyRepository.class));
						} catch (Exception ex) {
							logger.error("LOG_REPOSITORY_LOAD_FAILED", id, ex);
							messages.add(LanguageStore.getPhrase("LOG_REPOSITORY_LOAD_FAILED", id, ex));
							// A type whose class fails to load gets no choice option and no type
							// data.
							continue;
						}
					}
	
					// We have a valid repository type option
					repositoryChoice.registerOption(id, true);
					reposData.put(id, new RepositoryData(id, clsName));
					// Hide this in the repository template so it doesn't show in menu
					repTemplates.getGroup(getElementName(id)).setHidden(true);
				}
			}
		}
		
    	// Names are rebuilt from the configuration on every load. Server objects are reused by
    	// name, so an existing repository is reconfigured rather than recreated.
    	serverNames.clear();
    	// Load all servers with a non-blank name, deleting the blank ones
    	String xmlName = null;
		for (int i = 0; i < servers.length(); i++) {
			String name = servers.getString(i, "name");
			if (name == null || "".equals(name.trim()))
				servers.deleteElement(i--);
			else {
				String legalName = Utility.getLegalRepositoryName(name);
				if (!name.equals(legalName)) {
					name = legalName;
					// The cleaned-up name is written back so the configuration matches the key
					// used in the maps.
					servers.setString(i, "name", name);
				}
				serverNames.add(name);
				// Get server for name
				RepositoryServer server;
				if (reposServersByName.containsKey(name)) {
					server = reposServersByName.get(name);
				} else {
					server = new RepositoryServer();
					reposServersByName.put(name, server);
				}
				// Load server repository
	    		messages.addAll(server.loadRepository(this, name, servers, i));
	    		// Register by ID
	    		reposServersById.put(server.getServerID(), server);
	    		// Save the name of any XML repository so unmapped groups are allocated
	    		if (server.getRepositoryType().equalsIgnoreCase("xml")) {
	    			// Only the first XML server receives unmapped groups. Later ones are deleted
	    			// from the server list with a message, using the same i-- step.
	    			if (xmlName != null) {
	    				servers.deleteElement(i--);
	    				serverNames.remove(serverNames.size() - 1);
	    				reposServersByName.remove(name);
	    				reposServersById.remove(server.getServerID());
	    				messages.add(LanguageStore.getPhrase("LOG_REPOSITORY_MULTIPLE_XML"));
	    			} else
	    				xmlName = name;
	    		}
			}
		}
    	
    	// Remap all blank group definitions onto the XML server if there is
    	// one, otherwise do nothing
        ConfigurationList grpList = repositorySection.getGroup("groups").getList("groups");
        // The definition map is registered again so its keys match the server names just
        // collected.
        grpList.registerMap("definition", getServerNames(), "");
		if (xmlName != null) {
	        // If no groups are mapped onto servers
			boolean noGroups = true;
        	for (int i = 0; i < grpList.length(); i++) {
        		String grpName = grpList.getMapString(i, "definition", xmlName);
        		if (grpName != null && !"".equals(grpName)) {
        			noGroups = false;
        			break;
        		}
        	}
        	// Then map the XML server to all
        	if (noGroups) {
            	for (int i = 0; i < grpList.length(); i++)
            		grpList.setMapString(i, "definition", xmlName, grpList.getString(i, "name"));
        	}
		}
		
		// Update allowed groups in transport manager
		PinsafeTransportManager.getInstance().setRepositoryGroups();

        logger.debugLeaving();
		return Utility.arrayToHtmlList(messages);
    }
    
    /**
     * Register any repository-specific configuration elements if they have not
     * already been registered.
     *
     * @param name
     *            The name of the server when registering a user, or the type
     *            when loading a repository type
     * @param reposClass
     *            The class of the loading repository
     */
    void registerRepositoryType(String name, Class<? extends ReadOnlyRepository> reposClass) {
        
    	// Each name is registered once. A failed instantiation leaves the name unregistered, so
    	// the next call tries again.
    	if (!reposTypes.contains(name)) {
    		try {
    			reposClass.newInstance().registerConfiguration();
    			reposTypes.add(name);
    		} catch (InstantiationException iex) {
    			logger.fatal("Unable to register repository type: "+name);
    		} catch (IllegalAccessException iaex) {
    			logger.fatal("Unable to register repository type: "+name);
    		}
    	}
    	
    }
    
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.user.Manager#reloadConfiguration(com.dalrevel.pinsafe.config.ConfigurationGroup)
	 */
    /** {@inheritDoc} */
	public String reloadConfiguration(ConfigurationGroup caller) {
        logger.debugEntering(caller);
		String msg = "";
		
		List<String> list = getServerNames();
		Database database = DatabaseManager.getDatabase();
		Set<String> serverSet;
		if (database != null)
			serverSet = database.getServers().keySet();
		else
			serverSet = new HashSet<String>(list);
		
		String name = caller.getName();
		// A change to the groups pane only drops a blank last row and does not reload the
		// repositories.
		if (name.equals("groups")) {
			ConfigurationList servers = caller.getList("groups");
			// Clean up any blank names in group list
			if (servers != null && servers.length() > 0) {
				int last = servers.length()-1;
				String temp = servers.getString(last, "name");
				if (temp == null || temp.trim().equals(""))
					servers.deleteElement(last);
			}
		} else {
	      	if (name.equals("servers")) {
            	ConfigurationList servers = caller.getList("servers");
	        		// A new server is looked for only when the configuration lists more servers
	        		// than are known. Only the first unknown name is created, because of the
	        		// break.
	        		if (servers.length() > list.size()) {
	        			// Check there's a new server
	        			// This is added whether it has a type or not
	                	for (int i = 0; i < servers.length(); i++) {
	                		String srvName = servers.getString(i, "name");
	                		if (srvName != null && !"".equals(srvName)) {
	    	                	if (!serverSet.contains(srvName)) {
	    	                		String legalName = Utility.getLegalRepositoryName(srvName);
	    	                		if (!srvName.equals(legalName)) {
	    	                			srvName = legalName;
	    	                			servers.setString(i, "name", srvName);
	    	                		}
	    	                		if (database != null) {
	    	                			try {
	    		                        	database.createServer(srvName);
	    	            				} catch (DatabaseException ex) {
	    	            					logger.error(ex);
	    	    		        			// A database failure returns before any server is
	    	    		        			// removed or reloaded.
	    	    		        			return LanguageStore.getPhrase("LOG_PINSAFEDATABASE_EXCEPTION");
	    	    		        		}
	    	                		}
	    	                		break;
	    	                	}
	                		}
	                	}
	        		}
	               	// Remove the first occurrence of the server name from the list
	              	for (int i = 0; i < servers.length(); i++)
	                	list.remove(servers.getString(i, "name"));
	            	// Delete any left in list
	            	boolean delUsers = caller.getBoolean("deleteusers");
	            	// removeServer leaves serverNames alone; loadRepositories clears and refills
	            	// it afterwards.
	            	for (String toDel : list)
	            		removeServer(toDel, delUsers);
	        	}
	        	// Every caller except the groups pane ends with a full reload, including
	        	// per-server and database groups.
	        	msg = loadRepositories();
		}
        logger.debugLeaving(msg);
		return msg;
	}
	
	/**
	 * Remove a server name from the configuration file.
	 *
	 * @param name
	 *            The name of the server to delete
	 * @param deleteUsers
	 *            Set to <code>true</code> to delete all users for the server
	 */
	private void removeServer(String name, boolean deleteUsers) {
		logger.debugEntering(name);
		// Remove old server XML group
    	ConfigurationSection section = ConfigurationStore.getSection("repository");
    	// This drops the server's own configuration group.
    	section.removeGroup(name);
    	// Remove server from group mapping list
    	ConfigurationGroup gSection = section.getGroup("groups");
    	ConfigurationList groups = gSection.getList("groups");
    	// This removes the server's key from every group's definition map.
    	groups.removeMapString("definition", name);
    	if (deleteUsers) {
    		Database database = DatabaseManager.getDatabase();
    		if (database != null)
    			database.removeServer(name);
    	}
    	// Finally remove from internal store
    	int id = reposServersByName.get(name).getServerID();
    	reposServersByName.remove(name);
    	reposServersById.remove(id);
		logger.debugLeaving();
	}
    
    /**
     * Private static class for singleton <code>RepositoryManager</code>.
     */
    private static class Holder {
    	/**
    	 * Singleton instance.
    	 */
    	private static RepositoryManager instance = new RepositoryManager();
    }
    
}
