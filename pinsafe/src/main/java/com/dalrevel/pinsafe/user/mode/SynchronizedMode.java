package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.job.JobScheduler;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode for performing repository/DB synchronized operations
 */
public class SynchronizedMode extends ModeImpl implements ConfigurationListener
{

    /** Used to log messages for this class. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SynchronizedMode.class);

    /** ID of the user sync job */
    public static final String USER_SYNC_JOB = "USER_SYNC";

    /** Name of server used with user sync job */
    public static final String SERVER_NAME = "SERVER_NAME";

    /** Map to hold server name -> schedule details */
    private Map<String, String> userSyncSchedule;

    /**
     * Create a new instance of SynchronizedMode, initializes private data
     */
    public SynchronizedMode()
    {
        // Maps each server name to its schedule text. Entries are kept after close, so a later
        // open schedules the same jobs again.
        userSyncSchedule = new HashMap<String, String>();
    }

    /**
     * Closes the mode, removing the scheduled user sync jobs
     */
    public void close()
    {
        // Remove the user synch jobs
        for (String serverName : userSyncSchedule.keySet())
        {
            // Names must match ScheduleJob's: server "corp" gives job "USER_SYNC.corp".
            JobScheduler.getInstance().deleteJob(USER_SYNC_JOB + "." + serverName);
        }
    }

    /**
     * Opens the mode, scheduling the user sync jobs
     * 
     * @throws ModeException if any configuration issues arise.
     */
    public void open() throws ModeException
    {
        // Schedule user synch 
        for (String serverName : userSyncSchedule.keySet())
        {
            // Schedules every server recorded so far by reloadConfiguration.
            ScheduleJob(serverName, userSyncSchedule.get(serverName));
        }
    }

    /** 
     * Implements {@link Mode#registerConfiguration()}
     */
    public void registerConfiguration()
    {
        registerConfiguration("synchronized");
    }

    /** 
     * Implements {@link Mode#registerConfiguration(String)}
     */
    public void registerConfiguration(String groupName)
    {
        logger.debugEntering();

        modeSection.getGroup(groupName).addListener(this);

        UserSyncJob.registerConfiguration();

        logger.debugLeaving();
    }

    /**
     * Called when configuration changes should be applied
     * @param group
     * @return null
     */
    @SuppressWarnings("unchecked")
    public String reloadConfiguration(ConfigurationGroup group)
    {
        logger.debugEntering();

        // A null or "general" group fans out to each repository group. The repository groups
        // found there are applied directly, without fanning out again.
        if (group == null || group.getName().equals("general"))
        {
            // Configure the synchronization schedule for every repository

            // Fetch the list of configured repositories
            List<String> serverNames = RepositoryManager.getInstance().getServerNames();
            // With no repositories configured, nothing is scheduled.
            if (serverNames != null && serverNames.size() > 0)
            {
                ConfigurationSection repSection = ConfigurationStore.getSection("repository");
                for (String serverName : serverNames)
                {
                    reloadServerConfiguration(repSection.getGroup(serverName));
                }
            }
        }
        else
        {
            reloadServerConfiguration(group);
        }
        logger.debugLeaving();
        return null;
    }

    /**
     * Applies the synchronization schedule of a single repository/server group
     * 
     * @param group
     */
    private void reloadServerConfiguration(ConfigurationGroup group)
    {
        // Configure the synchronization schedule for the repository/server configuration
        String serverName = group.getName();
        // Trimmed, so surrounding spaces in the setting do not count as a change.
        String schedule = group.getTrimmedString("usersync");

        // A server seen for the first time is always scheduled, even with a null schedule. For
        // a known server, only a non-null, different schedule replaces the old one.
        if (!userSyncSchedule.containsKey(serverName)
                || (schedule != null && !schedule.equals(userSyncSchedule.get(serverName))))
        {
            // If the schedule has changed then record and schedule the job
            userSyncSchedule.put(serverName, schedule);
            // Scheduled at once here, not only when open is called.
            ScheduleJob(serverName, schedule);
        }
    }

    /**
     * Common method for scheduling a user synchronization job
     * 
     * @param serverName
     * @param schedule
     */
    private void ScheduleJob(String serverName, String schedule)
    {
        String jobName = SynchronizedMode.USER_SYNC_JOB + "." + serverName;

        // Carries the server name so the job knows which repository to synchronise.
        Map map = new HashMap();

        map.put(SERVER_NAME, serverName);

        JobScheduler.getInstance().scheduleCronJob(jobName, UserSyncJob.class, schedule, map);
    }
}
