package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.util.List;
import java.util.Map;

/**
 * This class allows a repository server to be managed.
 */
public class RepositoryServer
{
   /**
    * The default logger
    */
   private static final PINsafeLogger logger = PINsafeLogger
         .getLogger(RepositoryServer.class);
   /**
    * Gets a RepositoryServer instance, which may or may not be loaded.
    * 
    * @param repMgr the repository manager.
    * @param name the name of the server
    * @param index the index for the server, if negative only the server ID is
    *           set and the configuration is not loaded.
    * @param retVal a list of string, into which errors are written.
    * @return a RepositoryServer object.
    */
   public static synchronized RepositoryServer getLoadedRepository(
         RepositoryManager repMgr, String name, int index,
         List<String> retVal)
   {
      // A new instance has no repository yet, so a non-negative index always creates one during
      // this load.
      RepositoryServer server = new RepositoryServer();
      server.loadRepository(repMgr, name, index, retVal);
      return server;
   }
   /**
    * The repository. This may be null.
    */
   private ReadOnlyRepository _repository = null;
   /**
    * The repository type.
    */
   private String _repositoryType = null;

   /**
    * Set when successfully loaded.
    */
   private boolean loaded = false;
   /**
    * The repository choice.
    */
   private ConfigurationChoice repositoryChoice;
   /**
    * The server ID
    */
   private int serverID = 0;
   /**
    * The server's name.
    */
   private String serverName = null;

   /**
    * Private constructor.
    */
   private RepositoryServer()
   {}

   /**
    * Clears the initial credentials if the repository is writeable.
    */
   public void clearInitialCredentials()
   {
      if (_repository instanceof ReadWriteRepository)
         ((ReadWriteRepository) _repository).clearInitialCredentials();
   }

   /**
    * Gets the repository
    * 
    * @return the referenced repository
    */
   public ReadOnlyRepository getRepository()
   {
      return _repository;
   }

   /**
    * Gets the repository groups.
    * 
    * @return a Map of String to String.
    */
   public Map<String, String> getRepositoryGroups()
   {
      return RepositoryManager.getRepositoryGroups(serverName);
   }

   /**
    * Gets the repository type.
    * 
    * @return the repository type.
    */
   public String getRepositoryType()
   {
      return _repositoryType;
   }

   /**
    * Gets the serverID, looking it up in the database if it is not yet known.
    * 
    * @return the server ID, which may be negative if it is unknown.
    */
   public int getServerID()
   {
      // The lookup repeats while the ID is zero (never set) or negative (unknown, or no database
      // at load time). Once a positive ID is found it is kept.
      if (serverID <= 0 && serverName != null)
      {
         Database db = DatabaseManager.getDatabase();
         if (db != null)
            serverID = db.getServerID(serverName);
      }
      return serverID;
   }

   /**
    * Gets the servers name.
    * 
    * @return the server name.
    */
   public String getServerName()
   {
      return serverName;
   }

   /**
    * @return true only if loaded.
    */
   public boolean isLoaded()
   {
      return loaded;
   }

   /**
    * Checks the group name to determine whether it is acceptable.
    * 
    * @param groupName the group name to check.
    * @return true if the group is acceptable.
    */
   public boolean isValidGroupName(String groupName)
   {
      return _repository.isValidGroupName(groupName);
   }

   /**
    * Load the repository server and set the server ID. This must be done as a whole as the
    * repository configuration group includes all the contents of the connection and must
    * be reloaded as a whole.
    * 
    * @param repMgr the repository manager.
    * @param name the name of the server
    * @param index the index of the server configuration, or negative to skip loading it.
    * @param errors a list to put any errors into, this is not cleared at the start.
    */
   private synchronized void loadRepository(RepositoryManager repMgr,
         String name, int index, List<String> errors)
   {
      Database database = DatabaseManager.getDatabase();
      serverName = name;

      // Without a database the ID is set to -1, but the configuration below is still loaded when
      // the index is non-negative.
      if (database != null)
      {
         serverID = database.getServerID(serverName);
         // A negative ID means the server is not registered, so it is created here and its new ID
         // is read again.
         if (serverID < 0)
         {
            try
            {
               database.createServer(serverName, false);
               serverID = database.getServerID(serverName);
            }
            catch (DatabaseException e)
            {
               // A failed creation is logged and reported, and loading carries on.
               RepositoryServer.logger.error("CREATE_SERVER_FAILED", e);
               errors.add(LanguageStore.getPhrase("CREATE_SERVER_FAILED", e));
            }
         }
      }
      else
      {
         serverID = -1;
         loaded = false;
         errors.add(LanguageStore.getPhrase("DATABASE_IS_UNAVAILABLE"));
      }
      // A negative index refreshes only the server ID. The configuration and the current
      // repository are left as they are.
      if (index >= 0)
      {
         ConfigurationSection reposSection = ConfigurationStore
               .getSection("repository");
         ConfigurationList configList = reposSection.registerGroup("servers")
               .getList("servers");
         repositoryChoice = configList.getChoice(index, "type");
         // The options are cleared and only the stored type is registered again, so the choice
         // holds just this value.
         String oldValue = repositoryChoice.getValue();
         repositoryChoice.clearOptions();
         repositoryChoice.registerOption(oldValue, true);
         // The previous instance is kept to decide below whether a new one must be made.
         ReadOnlyRepository oldRepository = _repository;
         String oldType = _repositoryType;
         String newValue = repositoryChoice.getValue();
         RepositoryManager.RepositoryData data = repMgr.getTypeData(newValue);
         _repositoryType = data.getId();
         String elementName = RepositoryManager.getElementName(_repositoryType);
         Class<? extends ReadOnlyRepository> repositoryType = repMgr
               .getRepositoryType(_repositoryType);
         // The element name is mapped to its class before the server's group is registered and
         // reloaded.
         repMgr.registerRepositoryType(elementName, repositoryType);
         ConfigurationGroup reposGroup = reposSection.registerGroup(name);
         // The repository manager listens to this group, so it is told when the server's settings
         // change.
         reposGroup.setGenerated(true);
         reposGroup.setTranslationName(elementName);
         reposGroup.addListener(repMgr);
         // With no mode, the group is not reloaded, and configure below reads whatever the group
         // already holds.
         Mode mode = ModeManager.getMode();
         if (mode != null)
            mode.reloadConfiguration(reposGroup, errors, null);
         // Reloads the repository only if there is none yet or the type has changed.
         if (oldRepository == null || !_repositoryType.equals(oldType))
         {
            try
            {
               // This needs a public no-argument constructor. On failure the error is only logged,
               // and the old repository, possibly null, stays in place.
               ReadOnlyRepository reposClassInstance = repositoryType
                     .newInstance();
               reposClassInstance.registerConfiguration(name);
               _repository = reposClassInstance;
            }
            catch (InstantiationException e)
            {
               RepositoryServer.logger.error(e);
            }
            catch (IllegalAccessException e)
            {
               RepositoryServer.logger.error(e);
            }
         }
         // Configures the repository from the server's configuration group.
         if (_repository != null)
         {
            // This is the same group registered above, because serverName was set to name at the
            // start.
            ConfigurationGroup group = reposSection.getGroup(serverName);
            _repository.configure(group);
            // The repository's browseable flag is written back into its group.
            group.setBoolean("browseable", _repository.isBrowseable());
         }
      }
      // Loaded depends only on a positive server ID, not on whether a repository instance exists.
      loaded = serverID > 0;
   }

   /**
    * Reloads the server ID of this repository server without reloading its configuration.
    * 
    * @param errors a list of errors.
    */
   public synchronized void reloadRepository(List<String> errors)
   {
      RepositoryManager repMgr = RepositoryManager.getInstance();
      // An index of -1 refreshes only the server ID.
      loadRepository(repMgr, getServerName(), -1, errors);
   }

   /**
    * Reloads this repository server using the server configuration at the given index.
    * 
    * @param repMgr the repository manager.
    * @param index the index of the server configuration.
    * @param errors a list of errors.
    */
   public synchronized void reloadRepository(RepositoryManager repMgr,
         int index, List<String> errors)
   {
      loadRepository(repMgr, getServerName(), index, errors);
   }
}
