/*
 * Moves application data from the web container's area to the data storage root when the server
 * finds no config file there. upgradeIfRequired asks swivelDataExists whether the config file is
 * present, and runs the copy only when it is not. PathStore supplies every old and new location by
 * key. All copies finish before any delete starts, and an IOException stops the remaining steps
 * and is only logged.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DataLocationUpgrader {
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DataLocationUpgrader.class);

    public DataLocationUpgrader() {
    }

    /**
     * Can run on every start: once the config file exists in the data area, it prints the root and
     * copies nothing.
     */
    public static void upgradeIfRequired(){
        String dataStorageRoot = PathStore.getPath("SwivelHome");
        System.out.println("Data Storage Root:" + dataStorageRoot);
        if(swivelDataExists() == false){
            copyConfigFromWebContainerToDataArea();
        }
    }

    /**
     * Returns normally even when copying fails, so the caller can tell failure apart only from the
     * log.
     */
    private static void copyConfigFromWebContainerToDataArea() {
        String dataStorageRoot = PathStore.getPath("SwivelHome");
        String configFile = PathStore.getPath("ConfigFile");
        String activeMqPath = PathStore.getPath("ActiveMQPath");
        String dataPath = PathStore.getPath("DataPath");
        String databasePath = PathStore.getPath("DatabasePath");
        String logsPath = PathStore.getPath("LogsPath");
        String reportsPath = PathStore.getPath("ReportsPath");
        String reportScheduleFile = PathStore.getPath("ReportScheduleFile");

        String oldActiveMqPath = PathStore.getPath("WebContainerActiveMQPath");
        String oldDataPath = PathStore.getPath("WebContainerDataPath");
        String oldDatabasePath = PathStore.getPath("WebContainerDatabasePath");
        String oldReportScheduleFile = PathStore.getPath("WebContainerReportScheduleFile");
        String oldLogsPath = PathStore.getPath("WebContainerLogsPath");
        String oldReportsPath = PathStore.getPath("WebContainerReportsPath");
        String oldConfigFile = PathStore.getPath("WebContainerConfigFile");

        //Copy contents from webapp area to new config area
        try {
            LOGGER.info("LOG_COPY_APPLICATION_DATA_STARTING", dataStorageRoot);
            System.out.println("LOG_COPY_APPLICATION_DATA_STARTING");
            // ActiveMQ, database, logs and the .old config are copied only when present. The data
            // and reports directories and the report schedule file have no check, so each must
            // exist or the copy throws and every later step is skipped.
            if (new File(oldActiveMqPath).exists()) {
                // Passing false gives each copy the current time rather than the source's
                // modification date.
                FileUtils.copyDirectory(new File(oldActiveMqPath), new File(activeMqPath), false);
            }
            FileUtils.copyDirectory(new File(oldDataPath), new File(dataPath), false);
            if (new File(oldDatabasePath).exists()) {
                FileUtils.copyDirectory(new File(oldDatabasePath), new File(databasePath), false);
            }
            if (new File(oldLogsPath).exists()) {
                FileUtils.copyDirectory(new File(oldLogsPath), new File(logsPath), false);
            }
            FileUtils.copyDirectory(new File(oldReportsPath), new File(reportsPath), false);
            if (new File(oldConfigFile + ".old").exists()) {
                FileUtils.copyFile(new File(oldConfigFile + ".old"), new File(configFile + ".old"), false);
            }
            FileUtils.copyFile(new File(oldReportScheduleFile), new File(reportScheduleFile), false);
            // The config file is copied last. A failure on any other copy therefore leaves no
            // marker, and the next start retries the whole migration.
            FileUtils.copyFile(new File(oldConfigFile), new File(configFile), false);

            //delete old data area
            if (new File(oldActiveMqPath).exists()) {
                // Deletion begins only after every copy, including the config file, has succeeded,
                // so the old area is not removed while the new one is incomplete.
                FileUtils.deleteDirectory(new File(oldActiveMqPath));
            }
            FileUtils.deleteDirectory(new File(oldDataPath));
            if (new File(oldDatabasePath).exists()) {
                FileUtils.deleteDirectory(new File(oldDatabasePath));
            }
            if (new File(oldLogsPath).exists()) {
                FileUtils.deleteDirectory(new File(oldLogsPath));
            }
            FileUtils.deleteDirectory(new File(oldReportsPath));
            // deleteQuietly ignores failures, while an IOException from deleteDirectory above
            // lands in the catch block after all data was already copied.
            FileUtils.deleteQuietly(new File(oldConfigFile));
            if (new File(oldConfigFile + ".old").exists()) {
                FileUtils.deleteQuietly(new File(oldConfigFile + ".old"));
            }
            FileUtils.deleteQuietly(new File(oldReportScheduleFile));

            LOGGER.info("LOG_COPY_APPLICATION_DATA_SUCCESSFUL");
            System.out.println("LOG_COPY_APPLICATION_DATA_SUCCESSFUL");
        } catch (IOException e) {
            LOGGER.error("LOG_COPY_APPLICATION_DATA_ERROR_OCCURRED",e);
            System.out.println("LOG_COPY_APPLICATION_DATA_ERROR_OCCURRED" + e);
        }
    }

    /**
     * The copy writes the config file last, so its presence marks a finished migration.
     */
    private static boolean swivelDataExists(){
        String configFile = PathStore.getPath("ConfigFile");
        return new File(configFile).exists();
    }
}
