package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class DatabaseManager extends AbstractManagerImpl {

    private static class DatabaseData {

        private final String id;

        private final int index;

        public DatabaseData(int index, String id) {

            this.index = index;
            this.id = id;
        }
    }

    private static class Holder {

        private static DatabaseManager instance = new DatabaseManager();
    }

    private static final String ApplianceDatabaseType = "ApplianceDatabase";

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(DatabaseManager.class);

    /**
     * The database names and classes that are available in the database selection
     * list. These are appended with this class's package name to get the full
     * class path.
     */
    private static final String[][] DEFAULT_DATABASE_CLASSES = {
        {"Shipping", "ShippingDatabase"},
        {"Internal", "InternalDatabase"},
        {"Appliance Database", "ApplianceDatabase"},
        {"JDBC", "JDBCDatabase"},
        {"MS SQL Server", "MSSqlDatabase"},
        {"MySQL 5", "MySQL5Database"},
        {"Oracle 10g", "Oracle10gDatabase"}
    };

    private static final String ApplianceDatabaseID = "Appliance Database";

    /**
     * @return the current <code>Database</code>.
     */
    public static synchronized Database getDatabase() {

        return getInstance().getActiveDatabase();
    }

    /**
     * @return the current database name.
     */
    public static String getDatabaseName() {

        return getInstance().getDatabaseId();
    }

    /**
     * @return the <code>DatabaseManager</code> singleton instance.
     */
    public static DatabaseManager getInstance() {

        return Holder.instance;
    }

    /**
     * @return a database instance of the specified name.
     *
     * @param name . the database name.
     */
    public static Database getInstance(String name) {

        return getInstance().getDbInstance(name);
    }

    private Database _database = null;

    private String _databaseID;

    /**
     * The 'database.general.database' configuration element. This controls the
     * active database.
     */
    private final ConfigurationChoice databaseChoice;

    private final Hashtable<String, Database> databaseClasses;

    /**
     * The 'database.general.classes' list group
     */
    private final ConfigurationList databaseList;

    /**
     * Database entries in this configuration, keyed by id.
     */
    private Hashtable<String, DatabaseData> databaseData;

    /**
     * The 'database' configuration section containing the 'general' config group.
     * All database class specific configuration sections are created as sub
     * sections of this section.
     */
    private final ConfigurationSection databaseSection;

    private final ConfigurationSection applianceSection;

    private final ConfigurationGroup applianceDatabase;

    private DatabaseManager() {

        databaseSection = ConfigurationStore.getSection("database");
        applianceSection = ConfigurationStore.getSection("appliance");
        applianceSection.setHidden(false);
        applianceDatabase = applianceSection.registerGroup("appliancedatabase");
        applianceDatabase.registerString("appliancedbdriver", "org.mariadb.jdbc.Driver");
        applianceDatabase.setHidden(true);

        // database section - general group

        ConfigurationGroup configGroup = databaseSection.registerGroup("general");
        configGroup.addListener(this);
        databaseChoice = configGroup.getChoice("database");

        configGroup.registerBoolean("casesensitiveuser", false);

        // database section - general group - classes list

        databaseList = configGroup.getList("classes");
        databaseList.setNameItem("id");
        databaseList.registerString("id", "");
        databaseList.registerString("class", "");
        databaseList.registerString("driver", "");
        databaseList.registerString("url", "");
        databaseList.registerString("username", "");
        databaseList.registerEncrypted("password");

        databaseClasses = new Hashtable<String, Database>();
        configureDatabaseTypes();

        /*
		 * The 'users' config section - this is hidden
         */

        ConfigurationSection usersSection = ConfigurationStore.getSection("users");
        usersSection.setHidden(true);
        ConfigurationGroup usersGroup = usersSection.registerGroup("general");
        usersGroup.setHidden(true);
        usersGroup.registerLong("maxusers", 500, 10, 100000);
        usersGroup.registerLong("usersperpage", 50, 5, 200);
    }

    /**
     * Create the default database types in the config if they don't already exist.
     */
    private void configureDatabaseTypes() {

        String dbPath = this.getClass().getName();
        // The last dot is kept, so the default short class names can be appended directly to give
        // a full class name in this package.
        dbPath = dbPath.substring(0, dbPath.lastIndexOf('.') + 1);

        // Create the database list groups

        for (String[] typeInfo : DEFAULT_DATABASE_CLASSES) {

            String typeName = typeInfo[0],
                    typeClass = dbPath + typeInfo[1];

            // Check the database class name hasn't already been added

            boolean found = false;

            final int numClasses = databaseList.length();
            int idx = 0;

            // When no entry matches, the loop leaves idx at the list length, so the default is
            // appended at the end. The length is re-read for each default, so later defaults
            // append after earlier ones. Entries are matched by class, not by id.
            while (idx < numClasses) {

                String oldClass = databaseList.getString(idx, "class");

                if (typeClass.equals(oldClass)) {

                    found = true;
                    break;
                }
                idx++;
            }

            // The param type class wasn't found so add the class with a non-editable name

            if (!found) {
                databaseList.setString(idx, "id", typeName);
                databaseList.setStringReadOnly(idx, "id");
                databaseList.setString(idx, "class", typeClass);
                databaseList.setStringReadOnly(idx, "class");
                databaseList.setReadOnly(idx++);
            }
        }
    }

    private synchronized Database getActiveDatabase() {

        // The databases load lazily on first use. The errors are discarded here, so this can still
        // return null if no database could be opened.
        if (_database == null) {

            List<String> errors = new LinkedList<String>();
            DatabaseManager.getInstance().loadDatabases(errors);
        }

        return _database;
    }

    private String getDatabaseId() {

        return _databaseID;
    }

    private Database getDbInstance(String name) {

        // The name must be an id loaded by loadDatabases. An unknown name, or a call before any
        // load, fails with a NullPointerException.
        return databaseClasses.get((databaseData.get(name)).id);
    }

    /**
     * The database list has been modified so reload the database driver classes,
     * if necessary. The list group is clear and recreated from the list items -
     * everything gets updated in case connection parameters have changed.
     */
    public synchronized void loadDatabases(List<String> errors) {

        // Retrieve the currently selected database id

        String oldID = databaseChoice.getValue();
        if (oldID != null) {
            databaseChoice.clearOptions();
        }

        // Iterate over the new classes

        final int databaseCount = databaseList.length();
        databaseData = new Hashtable<String, DatabaseData>(databaseCount);
        String oldDBName = null;
        int oldDBIndex = -1;

        for (int i = 0; i < databaseCount; i++) {

            // Retrieve the class

            String id = databaseList.getString(i, "id");

            // With duplicate ids, the first entry wins. Later entries with the same id are skipped
            // entirely, and no config group is registered for them.
            if (databaseData.containsKey(id)) {

                logger.error("DATABASE_ID_ALREADY_EXISTS", id);
                continue;
            }

            String databaseClass = databaseList.getString(i, "class");
            String databaseDriver = databaseList.getString(i, "driver");
            String databaseUrl = databaseList.getString(i, "url");
            String databaseUsername = databaseList.getString(i, "username");
            String databasePassword = databaseList.getEncrypted(i, "password");

            // Entries with an empty id or class are never offered as a choice. They still reach
            // the group registration and the old-entry match below.
            if (id.length() > 0 && databaseClass.length() > 0) {
                // Get the class instance

                Database databaseClassInstance = databaseClasses.get(id);

                if (databaseClassInstance == null || !databaseClassInstance.getClass().getName().equals(databaseClass)) {

                    // No instance of this class is held for the id so create one

                    try {
                        // Set up database driver
                        databaseClassInstance = (Database) Class.forName(databaseClass).newInstance();
                        // One Database instance is kept per id, and its configuration is registered
                        // when it is created.
                        databaseClassInstance.registerConfiguration();
                        (databaseClasses).put(id, databaseClassInstance);
                    } catch (InstantiationException x) {

                        // The database driver failed to set up so report the
                        // error and
                        // continue with the next entry in the database list

                        logger.error("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x);
                        errors.add(LanguageStore.getPhrase("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x));
                        continue;
                    } catch (IllegalAccessException x) {

                        // The database driver failed to set up so report the
                        // error and
                        // continue with the next entry in the database list

                        logger.error("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x);
                        errors.add(LanguageStore.getPhrase("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x));
                        continue;
                    } catch (ClassNotFoundException x) {

                        // The database driver failed to set up so report the
                        // error and
                        // continue with the next entry in the database list

                        logger.error("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x);
                        errors.add(LanguageStore.getPhrase("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x));
                        continue;
                    } catch (ClassCastException x) {

                        // The database driver failed to set up so report the
                        // error and
                        // continue with the next entry in the database list

                        logger.error("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x);
                        errors.add(LanguageStore.getPhrase("FAILED_TO_LOAD_DATABASE_DRIVER", databaseClass, x));
                        continue;
                    }
                }

                // Add the config element to the selection list, and select it.

                databaseChoice.registerOption(id, true);

                // Time to configure the database parameters.
                (databaseData).put(id, new DatabaseData(i, id));

                if (id.equals(ApplianceDatabaseID)) {

                    // The appliance entry always uses the driver from the hidden appliance group,
                    // not the one in its list entry.
                    databaseDriver = applianceDatabase.getString("appliancedbdriver");
                }

                databaseClassInstance.setConnectionParameters(databaseDriver, databaseUrl, databaseUsername, databasePassword);

            }

            // Add a new database specific config section

            databaseSection.registerGroup(elementName(id)).setHidden(true);

            // Remember the database name of the current database

            if (_database != null && databaseClasses.get(id) == _database) {

                oldDBName = id;
                oldDBIndex = i;
            }
        }

        // Reselect the old/default option (since we cleared the databaseChoice
        // options)
        if (oldID != null) {
            databaseChoice.setValue(oldID);

        }
        // The selected value must name an entry that was loaded above, or d is null.
        final DatabaseData d = (databaseData).get(databaseChoice.getValue());
        if (d == null) {
            errors.add(LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", databaseChoice.getValue()));
            if (_databaseID != null) {
                databaseSection.registerGroup(elementName(_databaseID)).setHidden(false);
            }
            return;
        }
        final Database newDatabase = (databaseClasses).get(d.id);

        // Something has changed so make sure the current database is okay

        // If the new database doesn't open we will try and keep working with the old
        // one

        try {

            boolean isNewDB = false;

            // The comparison is by instance. Each id has its own instance, so picking another id
            // with the same class as the active one is a switch.
            if (newDatabase != _database) {

                if (_database != null) {
                    {
                        // The old database is closed before the new one is opened. If the open
                        // fails, it is reopened at line 639.
                        _database.close();
                    }
                }

                try {
                    newDatabase.open();
                    isNewDB = true;

                    /*
					 * The new database opened successfully, so collapse the old
					 * database's entry in the list.
                     */
                    {
                        if ((_database != null) && (oldDBIndex >= 0)) {
                            databaseList.setExpanded(oldDBIndex, false);
                        }
                    }
                } catch (DatabaseException e) {

                    // New db failed to open. If we have an old db, we will carry on using
                    // that.

                    logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
                    errors.add(LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", d.id));

                    {
                        if (_database != null) {
                            _database.open();
                            // Revert the selection to the currently active one
                            databaseChoice.setValue(oldDBName);
                        }
                    }
                }
            }

            // This is true only when a different database opened successfully.
            if (isNewDB) {

                // This is now the active database
                _databaseID = d.id;
                _database = newDatabase;

                // Check the repositories are defined in the database

                List<String> reposNames = RepositoryManager.getInstance().getServerNames();

                if (reposNames != null && reposNames.size() > 0) {

                    for (String repos : reposNames) {
                        // An id of zero or less is taken to mean the repository has no server
                        // record in this database.
                        if (_database.getServerID(repos) <= 0) {
                            _database.createServer(repos, false);
                        }
                    }
                }

                // The pool is always rebuilt because its connections came from the previous
                // database. This must follow the assignment of _database: the pool's test
                // connection goes through getDatabase(), which would otherwise re-enter
                // loadDatabases.
                ConnectionPoolManager.getInstance().initialisePool(true, errors);
                databaseChoice.setValue(_databaseID);
                databaseList.setExpanded(d.index, true);

                // Reload the repositories
                RepositoryManager.getInstance().reloadRepositories();
            }

            // Show the active database config section

            if (_databaseID != null) {
                // Every entry's group was hidden above, so only the active database's settings are
                // shown.
                databaseSection.registerGroup(elementName(_databaseID)).setHidden(false);
            }
        } catch (DatabaseException x) {

            // There was an error opening a database
            logger.error("LOG_DATABASE_OPEN_FAILED", x);
            errors.add(LanguageStore.getPhrase("LOG_DATABASE_OPEN_FAILED", x));
        }
    }

    @Override
    public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {

        loadDatabases(errors);

    }
}
