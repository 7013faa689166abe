package com.dalrevel.pinsafe.user.migration;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.ManagerImpl;
import com.dalrevel.pinsafe.user.database.DatabaseException;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.xmlconfig.Choice;

/**
 * Manager for migrating data between databases.
 *
 */
public class MigrationManager extends ManagerImpl
{
    /**
     * Holder for MigrationManager.
     *
     */
    private static class Holder
    {
        /**
         * MigrationManager instance.
         */
        private static MigrationManager instance = new MigrationManager();
    }

    /**
     * Used to log messages for this class.
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MigrationManager.class);

    /**
     * ConfigurationChoice for the selected database.
     */
    private static ConfigurationChoice databaseChoice;

    /**
     * ConfigurationChoice for available databases.
     */
    private static ConfigurationChoice targetChoice;

    /**
     * @return Return the MigrationManager instance.
     */
    public static MigrationManager getInstance()
    {
        // Holder is loaded on the first call here, and JVM class initialisation creates the
        // instance exactly once.
        logger.debugEntering();
        logger.debugLeaving(Holder.instance);
        return Holder.instance;
    }

    /**
     * Section where data migration is started.
     */
    private ConfigurationSection migrationSection;

    /**
     * ConfigurationGroup for the data migration section.
     */
    private ConfigurationGroup configGroup;

    /**
     * Create a new instance of MigrationManager.
     */
    private MigrationManager()
    {
        logger.debugEntering();
        // Changes to the database general group reach reloadConfiguration and rebuild the list of
        // targets.
        ConfigurationStore.getSection("database").getGroup("general").addListener(this);
        databaseChoice = ConfigurationStore.getSection("database").getGroup("general").getChoice("database");
        migrationSection = ConfigurationStore.getSection("migration");
        configGroup = migrationSection.getGroup("database");
        targetChoice = configGroup.getChoice("target");
        // Defaults to empty, so nothing is migrated until a value is entered.
        configGroup.registerString("confirmation", "");
        configGroup.addListener(this);
        logger.debugLeaving();
    }

    /**
     * Migrate the data.
     * 
     * @return The phrase describing the result of the migration, or null if no migration was requested.
     */
    private synchronized String migrate()
    {
        // The field is cleared before it is checked, so each entry triggers at most one attempt,
        // whether that attempt succeeds or fails.
        String confirm = configGroup.getString("confirmation");
        configGroup.setString("confirmation", "");

        // Only the exact, case-sensitive text MIGRATE starts a migration. Anything else, including
        // empty, returns null.
        if (confirm.equals("MIGRATE"))
        {
            // Get the current database
            Database source = DatabaseManager.getDatabase();

            // A read-only source is refused before the target is opened.
            if (!source.isReadOnly())
            {
                // Get the target database
                Database target = DatabaseManager.getInstance(targetChoice.getValue());

                // Data is copied from the active database into the chosen target. This method does
                // not change which database is active.
                try
                {
                    // Open up the target database
                    target.open();

                    // Migrate the data
                    target.importData(source);

                    // Close off the target database 
                    target.close();

                    return LanguageStore.getPhrase("LOG_DATA_MIGRATION_SUCCEEDED");
                }
                catch (DatabaseException e)
                {
                    logger.error("LOG_DATA_MIGRATION_FAILED", e);
                    try
                    {
                        // Close off the target database
                        target.close();
                    }
                    catch (Exception closeError)
                    {
                        // The original failure has already been logged
                    }
                    return LanguageStore.getPhrase("LOG_DATA_MIGRATION_FAILED_CHECK");
                }
            }
            else
            {
                return LanguageStore.getPhrase("LOG_MIGRATE_READ_ONLY");
            }
        }
        // Nothing happened
        return null;
    }

    /**
     * Rebuild the list of writable databases that data can be migrated to.
     */
    public synchronized void rebuild()
    {
        // Clear the options and rebuild
        targetChoice.clearOptions();

        // Targets exclude the active database and every read-only one. The list is empty when no
        // other writable database is configured.
        Database current = DatabaseManager.getDatabase();

        for (Choice.Option option : databaseChoice.getOptionList())
        {
            // Get the database for this option
            Database database = DatabaseManager.getInstance(option.getStringValue());

            // The comparison is by reference, so the active database is skipped only when
            // getInstance returns the same object as getDatabase.
            if (!database.isReadOnly() && (database != current))
            {
                targetChoice.registerOption(option.getStringValue(), true);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.config.ConfigurationGroup)
     */
    public String reloadConfiguration(ConfigurationGroup group)
    {
        logger.debugEntering(group);

        // Set the phase to be returned
        String phase = null;

        // Groups are told apart by reference. The migration group runs a migration, and any other
        // group rebuilds the targets.
        if (group == configGroup)
        {
            phase = migrate();
        }
        else
        {
            rebuild();
        }
        logger.debugLeaving();
        return phase;
    }
}
