package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class {@code SynchronizedMode} implements the synchronized mode of the
 * PINsafe server. In this mode a user synchronization job is scheduled for
 * each repository, using the repository's configured {@code usersync}
 * schedule.
 *
 * @see Mode
 * @see AbstractModeImpl
 * @see SlaveMode
 */
public class SynchronizedMode extends AbstractModeImpl {
  /** Job name prefix. The server name is appended to it to form the job name. */
  public static final String USER_SYNC_JOB = "USER_SYNC";

  /** Job data map key for server name. See {@link UserSyncJob}. */
  public static final String SERVER_NAME = "SERVER_NAME";

  /**
   * {@link Map} of server name versus user sync schedules. This is used to detect
   * changes to the schedules for the repositories.
   */
  private Map<String, String> userSyncSchedule = new HashMap<String, String>();

  /**
   * Knock any scheduled user sync jobs off the schedule.
   */
  @Override
  public void close() {
    // Only servers with a non-empty schedule had a job, removed by its name "USER_SYNC." plus the
    // server name. Map entries are kept so that open can schedule again.
    for (String serverName : userSyncSchedule.keySet()) {
      String schedule = userSyncSchedule.get(serverName);

      if ((schedule != null) && (schedule.length() > 0)) {
        JobScheduler.getInstance().deleteJob(USER_SYNC_JOB + '.' + serverName);
      }
    }
  }

  /**
   * Schedule the user sync jobs from the known schedules.
   */
  @Override
  public void open() throws ModeException {
    // This schedules every known server again, including ones with a null or empty schedule, and
    // passes no error list.
    for (String serverName : userSyncSchedule.keySet()) {
      scheduleJob(serverName, userSyncSchedule.get(serverName), null);
    }
  }

  /**
   * Invoke {@link #registerConfiguration(ConfigurationSection, String)}
   * with the default configuration name {@code "synchronized"}.
   */
  @Override
  public void registerConfiguration() {
    registerConfiguration(modeSection, "synchronized");
  }

  /**
   * Register group for configuration parameters relevant to this mode.
   *
   * @see UserSyncJob#registerConfiguration()
   */
  @Override
  public void registerConfiguration(final ConfigurationSection section, final String groupName) {
    ConfigurationGroup g = section.registerGroup(groupName);
    g.addListener(this);
    UserSyncJob.registerConfiguration();
  }

  @Override
  public void registerConfiguration(final String groupName) {
    registerConfiguration(modeSection, groupName);
  }

  /**
   * Entry point for setting initial repository configuration and reloading
   * configuration parameters for each repository to be used by this
   * {@link SynchronizedMode}.
   * 
   * @param g
   *            the configuration group.
   * @param errors
   *            the list containing any error messages relating to this
   *            configuration.
   * @param infoMessages
   * 			      the list containing any informative log messages.
   */
  @Override
  public void reloadConfiguration(final ConfigurationGroup g, final List<String> errors, final List<String> infoMessages) {
    /* No group or the general group: reload every repository. */
    if ((g == null) || g.getName().equals("general")) {
      // A null group or the general group triggers a reload of every repository group.
      List<String> serverNames = RepositoryManager.getInstance().getServerNames();

      if ((serverNames != null) && (serverNames.size() > 0)) {
        /* Go through and reload each repository configuration so that
         * user sync jobs can be scheduled in here.
         */
        ConfigurationSection reposSection = ConfigurationStore.getSection("repository");

        for (String serverName : serverNames) {
          ConfigurationGroup group = reposSection.getGroup(serverName);

          if (group != null) {
            // A repository's own group goes straight to the per-repository reload, also for a
            // repository named "general".
            reloadRepository(group, errors);
          }
        }
      }
      /* Individual repository configuration */
    } else {
      reloadRepository(g, errors);
    }
  }

  private void reloadRepository(final ConfigurationGroup g, final List<String> errors) {
    String serverName = g.getName();
    String schedule = g.getSchedule("usersync");

    // A job is scheduled for a server seen for the first time, or when its schedule changes to a
    // non-null value. A null schedule for a known server leaves the existing job alone.
    if (!userSyncSchedule.containsKey(serverName) ||
        ((schedule != null) && !schedule.equals(userSyncSchedule.get(serverName)))) {
      userSyncSchedule.put(serverName, schedule);
      scheduleJob(serverName, schedule, errors);
    }
  }

  /**
   * Method to schedule the user synchronization job for the given
   * repository.
   * 
   * @param serverName
   *            the name of the repository with which to synchronize
   *            users.
   * @param schedule
   *            the schedule to set for the synchronization job.
   * @param errors
   *            list containing any error messages.
   */
  private void scheduleJob(final String serverName, final String schedule, final List<String> errors) {
    // For the server "ServerA" the job name is "USER_SYNC.ServerA", the same name close deletes.
    final String name = USER_SYNC_JOB + '.' + serverName;
    Map<String, Object> data = new HashMap<String, Object>();
    // The job reads the repository name from the data map under SERVER_NAME.
    data.put(SERVER_NAME, serverName);
    JobScheduler.getInstance().scheduleCronJob(name, UserSyncJob.class, schedule, data, errors);
  }
}
