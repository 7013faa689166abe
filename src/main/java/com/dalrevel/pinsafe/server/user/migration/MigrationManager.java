package com.dalrevel.pinsafe.server.user.migration;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.xmlconfig.Choice;

import java.util.List;

/**
 * This class monitors configuration data regarding the type of database to use
 * and maintains the list of databases that data can be migrated to.
 * When the user confirms a migration, this class is also responsible to invoke
 * the data migration from the current database to the selected target one.
 */
public class MigrationManager extends AbstractManagerImpl {
    /**
     * Database type choices. Set up from configuration parameters for database
     * type selection.
     */
    private static ConfigurationChoice databaseChoice;

    /**
     * The holder class creates the singleton on the first getInstance call, and class
     * initialisation makes sure it is created only once.
     */
    private static class Holder {
        private static MigrationManager instance = new MigrationManager();
    }

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MigrationManager.class);
    private static ConfigurationChoice targetChoice;

    /** Group of the migration configuration parameters */
    private ConfigurationGroup configGroup;

    /**
     * Section of migration configuration.
     */
    private ConfigurationSection migrationSection;

    /**
     * @return the singleton instance of this <CODE>MigrationManager</CODE>
     *         object.
     */
    public static MigrationManager getInstance() {
        return Holder.instance;
    }

    /**
     * Construct the instance.
     */
    private MigrationManager() {
        // This manager listens to the database type group as well as its own. reloadConfiguration
        // sends every group other than configGroup to rebuild.
        ConfigurationStore.getSection("database")
                .registerGroup("general").addListener(this);

        databaseChoice = ConfigurationStore.getSection("database")
                .registerGroup("general").getChoice("database");

        // The constructor runs before rebuild is first called, so targetChoice and databaseChoice
        // are set by the time rebuild reads them.
        migrationSection = ConfigurationStore.getSection("migration");
        configGroup = migrationSection.registerGroup("database");
        targetChoice = configGroup.getChoice("target");
        configGroup.registerBoolean("append", false);
        configGroup.registerString("confirmation", "");
        configGroup.addListener(this);
    }

    /**
     * Carry out the data migration based on the migration configuration set
     * by the user.
     * 
     * @param errors
     *            list for holding the messages produced by the migration.
     */
    private synchronized void migrate(final List<String> errors) {
        // The confirmation is read and then cleared at once, so one entry of "MIGRATE" runs at
        // most one migration. Any other value, including empty, is only cleared.
        String s = configGroup.getString("confirmation");
        configGroup.setString("confirmation", "");
        boolean append = configGroup.getBoolean("append");
        if (s.equals("MIGRATE")) {
            Database source = DatabaseManager.getDatabase();
            // A read-only source is refused and nothing is opened.
            if (!source.isReadOnly()) {
                Database target = DatabaseManager.getInstance(targetChoice
                        .getValue());
                try {
                    target.open();
                    // The success message is added only if open, importData and close all finish
                    // without a DatabaseException.
                    try {
                        target.importData(source, append);
                    } finally {
                        target.close();
                    }
                    errors.add(LanguageStore.getPhrase("LOG_DATA_MIGRATION_SUCCEEDED"));
                } catch (DatabaseException x) {
                    logger.error("LOG_DATA_MIGRATION_FAILED", x);
                    errors.add(LanguageStore.getPhrase("LOG_DATA_MIGRATION_FAILED_CHECK"));
                }
            } else
                errors.add(LanguageStore.getPhrase("LOG_MIGRATE_READ_ONLY"));
        }
    }

    /**
     * Rebuilds the list of target databases that can be selected.
     */
    public synchronized void rebuild() {
        // Options are cleared first so that stale targets drop out. The active database and
        // read-only databases are never offered as targets.
        targetChoice.clearOptions();
        Database current = DatabaseManager.getDatabase();
        for (Choice.Option o : databaseChoice.getOptionList()) {
            String dbName = o.getStringValue();
            Database d = DatabaseManager.getInstance(dbName);
            if (!d.isReadOnly() && d != current)
                targetChoice.registerOption(dbName, true);
        }
    }

    @Override
    public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors, final List<String> infoMessages) {
        // Only the migration group triggers a migration. Every other group, including the database
        // type group, rebuilds the target list.
        if (group == configGroup)
            migrate(errors);
        else
            rebuild();
    }
}
