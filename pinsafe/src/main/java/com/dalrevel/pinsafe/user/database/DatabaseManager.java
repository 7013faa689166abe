/*
 * Loads the database implementations listed in the "general" configuration group, keeping one
 * instance per entry id. It opens whichever one the "database" choice selects and holds it as the
 * single current database that getDatabase returns. loadDatabases rebuilds the entries and the
 * choice options from the list, reuses instances whose class is unchanged, and switches the open
 * database only when the selected instance differs. If opening the new one fails, it falls back to
 * the previous one. It runs on first use and on each configuration reload, and on a successful
 * switch it forces ConnectionPoolManager to rebuild its pool.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.ManagerImpl;

import java.util.Hashtable;

public class DatabaseManager extends ManagerImpl
{
    /**
     * Settings of one configured entry as read from the class list, keyed by id in databaseData.
     */
    private static class DatabaseData
    {
        public String databaseClass;
        public String driver;
        public String id;
        public String password;
        public String url;
        public String username;

        public DatabaseData(String id, String databaseClass, String driver, String url, String username,
                String password)
        {
            this.id = id;
            this.databaseClass = databaseClass;
            this.driver = driver;
            this.url = url;
            this.username = username;
            this.password = password;
        }
    }

    private static class Holder
    {
        private static DatabaseManager instance = new DatabaseManager();
    }

    /**
     * The currently open database, shared by every caller through getDatabase.
     */
    private static Database _database = null;

    private static String _databaseID;

    private static ConfigurationChoice databaseChoice;

    /**
     * Entry id to loaded instance; it outlives individual reloads so an instance whose class is
     * unchanged is reused rather than built again.
     */
    private static Hashtable<String, Database> databaseClasses;

    private static ConfigurationList databaseList;

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(DatabaseManager.class);

    public static Database getDatabase()
    {
        logger.debugEntering();
        DatabaseManager manager = getInstance();
        // Locks the same monitor as the synchronized loadDatabases, so the first caller loads
        // while others wait. It returns null if no database could be opened.
        synchronized (manager)
        {
            if (_database == null)
            {
                manager.loadDatabases();
            }
            logger.debugLeaving(_database);
            return _database;
        }
    }

    public static String getDatabaseName()
    {
        // Read without locking; it is null until a database has been opened successfully.
        logger.debugEntering();
        logger.debugLeaving(_databaseID);
        return _databaseID;
    }

    public static DatabaseManager getInstance()
    {
        logger.debugEntering();
        DatabaseManager manager = Holder.instance;
        logger.debugLeaving(manager);
        return manager;
    }

    /**
     * Returns the loaded Database instance for the class of the database with the given Id.
     * 
     * @param database
     *            Id of the database to return an instance of
     * 
     * @return Database instance, or null if its class has not been loaded
     */
    public static Database getInstance(String database)
    {
        logger.debugEntering();
        DatabaseManager manager = getInstance();
        DatabaseData data = (manager.databaseData == null) ? null : manager.databaseData.get(database);
        logger.debugLeaving();
        // data.id equals the lookup key, so this is the instance stored under that entry id.
        return (data == null) ? null : databaseClasses.get(data.id);
    }

    private Hashtable<String, DatabaseData> databaseData;

    private ConfigurationSection databaseSection;

    private DatabaseManager()
    {
        logger.debugEntering();
        databaseSection = ConfigurationStore.getSection("database");

        ConfigurationGroup group = databaseSection.getGroup("general");
        group.registerBoolean("casesensitiveuser", false);
        group.addListener(this);

        databaseChoice = group.getChoice("database");

        // Each list row describes one database entry; the password is registered as a secret.
        databaseList = group.getList("classes");
        databaseList.registerString("id", "");
        databaseList.registerString("class", "");
        databaseList.registerString("driver", "");
        databaseList.registerString("url", "");
        databaseList.registerString("username", "");
        databaseList.registerSecret("password");

        // Create the table of loaded database classes
        databaseClasses = new Hashtable<String, Database>();
        logger.debugLeaving();
    }

    /**
     * Returns null on success, or a localised error phrase when the selected database is missing
     * or cannot be opened.
     */
    public synchronized String loadDatabases()
    {
        logger.debugEntering();

        String message = null;
        // Record the current database configuration
        String selectedId = databaseChoice.getValue();
        if (selectedId != null)
        {
            databaseChoice.clearOptions();
        }

        // Setup our datastructures
        int count = databaseList.length();

        // Rebuilt on every load, so entries removed from the list stop being known to
        // getInstance(String).
        databaseData = new Hashtable<String, DatabaseData>(count);

        // The entry id to restore the choice to if the new database fails to open.
        String previousId = null;

        for (int i = 0; i < count; i++)
        {
            String id = databaseList.getString(i, "id");

            // If a database has a duplicate id, log an error
            // and ignore it
            if (databaseData.containsKey(id))
            {
                logger.error("LOG_DUPLICATE_DATABASE_ID", id);
                continue;
            }

            String className = databaseList.getString(i, "class");
            String driver = databaseList.getString(i, "driver");
            String url = databaseList.getString(i, "url");
            String username = databaseList.getString(i, "username");
            String password = databaseList.getSecret(i, "password");

            // Rows with an empty id or class are skipped without being registered.
            if ((id.length() > 0) && (className.length() > 0))
            {
                Database database = databaseClasses.get(id);

                // An existing instance is kept only if its class name still matches; otherwise a
                // new one is built and registers its configuration once.
                if (database == null || !database.getClass().getName().equals(className))
                {
                    try
                    {
                        database = (Database) Class.forName(className).newInstance();
                        database.registerConfiguration();
                        databaseClasses.put(id, database);
                    }
                    catch (Exception e)
                    {
                        logger.error("LOG_DATABASE_LOAD_FAILED", className, e);
                        continue;
                    }
                }

                databaseChoice.registerOption(id, true);
                databaseData.put(id, new DatabaseData(id, className, driver, url, username, password));
                // Each entry id has its own instance with its own parameters.
                database.setConnectionParameters(driver, url, username, password);
                // Every entry's configuration group is hidden here; only the current database's
                // group is shown again after the switch below.
                databaseSection.getGroup(elementName(id)).setHidden(true);

                // Remembers which entry holds the open instance so the choice can be restored if
                // the new selection fails to open.
                if (database == _database)
                {
                    previousId = id;
                }
            }
        }

        if (selectedId != null)
        {
            databaseChoice.setValue(selectedId);
        }

        // Look up the selected database
        DatabaseData data = databaseData.get(databaseChoice.getValue());
        Database database = (data == null) ? null : databaseClasses.get(data.id);

        try
        {
            // See if it can be opened
            boolean open = false;

            // The same instance means nothing is reopened.
            if (database == null)
            {
                message = LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", databaseChoice.getValue());
            }
            else if (database != _database)
            {
                if (_database != null)
                {
                    // Close previously opened database
                    _database.close();
                }

                try
                {
                    database.open();
                    open = true;
                }
                catch (Exception e)
                {
                    logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
                    message = LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", data.id);
                    if (_database != null)
                    {
                        // Re-open previously opened database
                        _database.open();
                        // The selection goes back to the entry of the database that is open again.
                        databaseChoice.setValue(previousId);
                    }
                }
            }

            // Copy it to _database
            if (open)
            {
                _databaseID = data.id;
                // _database is assigned before the pool rebuild. The rebuild calls getDatabase,
                // which re-enters this monitor, now finds a database and does not call
                // loadDatabases again.
                _database = database;
                // force makes initialisePool drop any pool built on the previous database and
                // build a new one.
                ConnectionPoolManager.getInstance().initialisePool(true);
                databaseChoice.setValue(_databaseID);
            }

            if (_databaseID != null)
            {
                databaseSection.getGroup(elementName(_databaseID)).setHidden(false);
            }
        }
        catch (DatabaseException e)
        {
            // Failures while closing or reopening are logged here and reported to the caller as a
            // selection error.
            logger.error("LOG_DATABASE_OPEN_FAILED", e);
            message = LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", data.id);
        }

        logger.debugLeaving(message);
        return message;
    }

    public String reloadConfiguration(ConfigurationGroup configurationGroup)
    {
        logger.debugEntering(configurationGroup);
        String message = loadDatabases();
        logger.debugLeaving();
        return message;
    }
}
