/*
 * Scheduled Quartz job that marks accounts INACTIVE when none of a fixed set of activities has
 * happened within a configured number of days, and warns users who are nearing that limit.
 * registerConfiguration must run before execute, since configGroup is set only there; the alert
 * group is looked up lazily on the first run. For every repository server the job loads each user
 * and finds the latest qualifying activity. It then either flags, records and notifies, or only
 * warns, and closes the user afterwards.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Job runner for inactive accounts expiry.
 */
public class InactiveUserJob implements Job {
    /**
     * Activities that count as use; the most recent of these decides whether an account is idle.
     */
    private static final Activity[] actions = new Activity[] { Activity.ACCOUNT_CREATED, Activity.USER_LOGIN, Activity.CHANGE_PIN,
            Activity.SELF_RESET, Activity.ACCOUNT_UNLOCKED, Activity.ACCOUNT_ACTIVATED };
    private static ConfigurationGroup configGroup;
    private static ConfigurationGroup alertGroup;

    private final static PINsafeLogger logger = PINsafeLogger.getLogger(InactiveUserJob.class);

    public static void registerConfiguration() {
        configGroup = ConfigurationStore.getSection("policy").registerGroup("general");

        // The default of 0 turns the job into a no-op; the allowed range is 0 to 9999 days.
        configGroup.registerLong("inactiveaccountdays", 0, 0, 9999);
    }

    public void execute(JobExecutionContext context) {
        // Does nothing until a user mode is available.
        if (ModeManager.getMode() == null) {
            return;
        }

        int inactiveAccountDays = configGroup.getLong("inactiveaccountdays").intValue();
        if (inactiveAccountDays <= 0) {
            return; // Job runs but does nothing
        }

        if (alertGroup == null) {
            alertGroup = ConfigurationStore.getSection("transport").getGroup("alerts");
        }
        // Warnings are off when the transport alerts group is missing or its value is 0.
        int inactiveAccountWarningDays = (alertGroup == null) ? 0 : alertGroup.getLong("sendaccountinactivewarning").intValue();

        logger.info("INACTIVE_USER_JOB_STARTED");

        GregorianCalendar now = new GregorianCalendar();
        // Example: with 90 inactive days and 14 warning days, cutoffTime is now minus 90 days and
        // warningTime becomes now minus 76 days. With no warning days the two are equal.
        now.add(Calendar.DAY_OF_MONTH, -inactiveAccountDays);
        Date cutoffTime = now.getTime();

        if (inactiveAccountWarningDays > 0) {
            now.add(Calendar.DAY_OF_MONTH, inactiveAccountWarningDays);
        }
        Date warningTime = now.getTime();

        RepositoryManager repMgr = RepositoryManager.getInstance();
        for (RepositoryServer repSvr : repMgr.getServers()) {
            int serverID = repSvr.getServerID();

            Set<String> users = ModeManager.getMode().getUsers(serverID);
            // A missing user set ends the whole run, including any servers not yet processed.
            if (users == null) {
                logger.error("LOG_PINSAFE_DATA_ERROR");
                return;
            }

            for (String username : users) {
                PINsafeUser userData = null;
                try {
                    userData = ModeManager.getMode().getUser(username);
                    // Users already flagged are skipped, so they are not notified again.
                    if (!userData.getPolicyFlag(PolicyFlag.INACTIVE)) {
                        // Starts at the epoch, so a user with none of the listed activities counts
                        // as idle since then and gets flagged.
                        Date lastActionTime = new Date(0);
                        for (int i = 0; i < actions.length; i++) {
                            Date actionTime = userData.getLastActivity(actions[i]);
                            if (actionTime != null && actionTime.after(lastActionTime)) {
                                lastActionTime = actionTime;
                            }
                        }

                        if (lastActionTime.before(cutoffTime)) {
                            userData.setPolicyFlag(PolicyFlag.INACTIVE, true);

                            userData.addActivity(Activity.ACCOUNT_INACTIVE);
                            MessageDispatcher.sendAccountInactive(userData);

                            logger.warn("LOG_USER_INACTIVE", userData.getUsername(), LanguageStore.getPhrase("LOG_USER_INACTIVE"));
                        } else if (inactiveAccountWarningDays > 0 && lastActionTime.before(warningTime)) {
                            long dateDiff = lastActionTime.getTime() - cutoffTime.getTime();
                            // Example: a cutoff at now minus 90 days and a last activity at now
                            // minus 80 days give a 10-day difference, rounded to whole days.
                            int daysLeft = (int)Math.round(dateDiff / (60 * 60 * 24 * 1000D));

                            MessageDispatcher.sendAccountInactiveWarning(userData, daysLeft);
                        }
                    }
                } finally {
                    // Closes the loaded user even if a check or a notification throws.
                    if (userData != null) {
                        userData.close();
                    }
                }
            }
        }
        logger.info("INACTIVE_USER_JOB_COMPLETE");
    }
}
