package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.user.database.DatabaseException;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class to represent an instance of a user repository server.
 */
public class RepositoryServer {
    /** Class logger. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RepositoryServer.class);
	
	/** Repository for this server. */
    private ReadOnlyRepository _repository = null;
    /** ID of type of repository loaded. */
    private String _repositoryType = null;
	/** Set to <code>true</code> if this server can be used. */
    private boolean loaded = false;
    /** Choice object used for server repository configuration. */
    private ConfigurationChoice repositoryChoice;
    /** ID for this server as contained in the database. */
    private int serverID = 0;
    /** Name of server. */
    private String serverName = null;
    
    /**
     * Get the repository for this server.
     *
     * @return The loaded repository
     */
    public ReadOnlyRepository getRepository() {
        logger.debugEntering();
        logger.debugLeaving(_repository);
    	return _repository;
    }
    
    /**
     * Get the returned groups from the mapped repository for this server.
     *
     * @return Map of repository groups keyed by group
     */
    public Map<String, String> getRepositoryGroups() {
    	return RepositoryManager.getRepositoryGroups(serverName);
    }
    
    /**
     * Get the type ID of this server's repository. This gives access to
     * non-UI module information.
     *
     * @return the type ID of the repository
     */
    public String getRepositoryType() {
        logger.debugEntering();
        logger.debugLeaving(_repositoryType);
        return _repositoryType;
    }
    
    /**
     * Get the server ID for a store component of this object.
     *
     * @return ID of server in store
     */
    public int getServerID() {
    	// The ID is looked up lazily and again on each call while it is not positive, so a server
    	// created later is picked up.
    	if (serverID <= 0 && serverName != null) {
    		Database database = DatabaseManager.getDatabase();
    		if (database != null)
    			serverID = database.getServerID(serverName);
    	}
    	return serverID;
    }
    
    /**
     * Get the name of this server.
     *
     * @return Name of server
     */
    public String getServerName() {
    	return serverName;
    }
    
    /**
     * Check to see if this server loaded correctly.
     *
     * @return <code>true</code> if loaded OK
     */
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Load the repository for this server. If the server has not been loaded
     * before then a new <code>ReadOnlyRepository</code> object with the
     * specified configuration is created otherwise configuration is reloaded
     * from the existing repository.
     *
     * @param manager
     *            The manager that knows the repository type data
     * @param name
     *            Name of server
     * @param list
     *            Configuration list containing this server
     * @param index
     *            Index in list of this server
     * @return List of error messages
     */
    public synchronized List<String> loadRepository(RepositoryManager manager,
    		String name, ConfigurationList list, int index) {
        logger.debugEntering();
    	ArrayList<String> rv = new ArrayList<String>();
	
        // Might not have a database set
        Database database = DatabaseManager.getDatabase();
        
    	serverName = name;
		if (database != null) {
			serverID = database.getServerID(serverName);
			// A negative ID means the database has no row for this server. After createServer,
			// serverID is read again from the database.
			if (serverID < 0) {
				try {
		        	database.createServer(serverName);
		        	serverID = database.getServerID(serverName);
				} catch (DatabaseException ex) {
					logger.error(ex);
					rv.add(LanguageStore.getPhrase("LOG_PINSAFEDATABASE_ERROR", ex));
					return rv;
				}
			}
			
			// Make the server name read-only and restrict the type choice to the current type
			ConfigurationSection section = ConfigurationStore.getSection("repository");
			ConfigurationGroup pane = section.getGroup("servers");
			ConfigurationList temp = pane.getList("servers");
			// Once loaded, the server name cannot be edited, and the type choice offers only the
			// current type.
			temp.setStringReadOnly(index, "name");
        	repositoryChoice = temp.getChoice(index, "type");
        	String currentType = repositoryChoice.getValue();
        	// The previous repository is kept so it can be compared below to decide between
        	// reconfiguring and replacing.
        	ReadOnlyRepository currentRepository = _repository;
        	repositoryChoice.clearOptions();
        	repositoryChoice.registerOption(currentType, true);
        	String oldType = _repositoryType;
        	_repositoryType = manager.getTypeData(repositoryChoice.getValue()).id;
        	
        	// Get the base config for repositories for individual servers
        	ConfigurationSection repTemplates = ConfigurationStore.getSection("repositorytemplates");
			String eName = RepositoryManager.getElementName(_repositoryType);
			Class<? extends ReadOnlyRepository> reposImp = manager.getRepositoryType(_repositoryType);
			
			// Register the repository's configuration if necessary
		    manager.registerRepositoryType(eName, reposImp);
			
			// Initialise the server configuration for this server if not already done
			// This adds the default configuration parameters if none are present
			// Register this as a listener on the group
			boolean exists = section.containsGroup(serverName);
			ConfigurationGroup config = section.getGroup(serverName);
			if (!exists) {
				config.copy(repTemplates.getGroup(eName));
			} else
				config.setTranslationName(eName);
			// The manager listens on the server's group so that edits to it trigger a reload.
			config.addListener(manager);
			
			// Tell the mode that the user repository has changed
			Mode mode = ModeManager.getMode();
			if (mode != null)
				mode.reloadConfiguration(config);
	        
	        // Try to create the repository if we don't have one, or if the type has changed
	        if (currentRepository == null || !_repositoryType.equals(oldType)) {
	            try {
	            	ReadOnlyRepository repos = reposImp.newInstance();
	            	repos.registerConfiguration(serverName);
	            	_repository = repos;
	            } catch (InstantiationException ex) {
	            	logger.error(ex);
	            } catch (IllegalAccessException ex) {
	            	logger.error(ex);
	            }
	        }
	
	        /*
	         * Configure the repository
	         */
	
	    	// Reload the configuration
	        _repository.configure(section.getGroup(serverName));
	        
	        // If this is the same repository then it is only reconfigured, otherwise the old repository is closed and the new one opened
	        if (_repository == currentRepository)
	        	; // Do nothing
	        else {
	        	if (currentRepository != null) {
	        		currentRepository.close();
	        		logger.info("LOG_REPOSITORY_CLOSED");
	        	}
	        	if (_repository != null) {
	        		try {
						_repository.open();
		        		logger.info("LOG_REPOSITORY_OPENED");
		        	} catch (RepositoryException ex) {
		                logger.error("LOG_REPOSITORY_OPEN_FAILED", ex);
		        		// A failed open is reported, but it does not change loaded, which depends
		        		// only on the server ID.
		        		rv.add(LanguageStore.getPhrase("LOG_REPOSITORY_OPEN_FAILED"));
		        	}
	        	}
	        }

        	// The server counts as loaded only with a positive database ID.
        	loaded = serverID > 0;
            logger.debugLeaving();
		} else {
			// Without a database the repository is left untouched and the server is marked not
			// loaded.
			serverID = -1;
			loaded = false;
        	rv.add(LanguageStore.getPhrase("LOG_NO_DATABASE_ERROR"));
		}
		return rv;
    }
    
}
