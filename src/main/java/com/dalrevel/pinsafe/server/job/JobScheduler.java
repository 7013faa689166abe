/*
 * Keeps the server's periodic Quartz jobs in step with the "jobs" configuration group. One lazily
 * created instance registers that group's settings with defaults and listens for changes to it.
 * scheduleJobs must run first: it takes the scheduler from the servlet context, installs
 * PinsafeJobFactory, marks the instance initialised and schedules everything from the current
 * configuration. On each later reload, only settings whose value differs from the cached copy are
 * rescheduled, by deleting the job of that name and adding a new cron or fixed-interval trigger.
 * Every job and trigger lives in the DEFAULT group, and each job shares its name with its trigger.
 */
package com.dalrevel.pinsafe.server.job;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogManager;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.PeerSyncJob;
import com.dalrevel.pinsafe.server.policy.AuditTidyJob;
import com.dalrevel.pinsafe.server.policy.InactiveUserJob;
import com.dalrevel.pinsafe.server.policy.PinExpiry;
import com.dalrevel.pinsafe.server.session.SessionQueue;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class JobScheduler
    implements ConfigurationListener
{
    /**
     * Holder idiom: the instance, and the configuration registration done in its constructor, is
     * created on the first getInstance call, and JVM class initialisation makes that thread-safe.
     */
    private static class Holder {
        private static JobScheduler instance = new JobScheduler();
    }

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(JobScheduler.class);
    private static final String AUDIT_TIDY_JOB = "AUDIT_TIDY";
    private static final String INACTIVE_USER_JOB = "INACTIVE_USER";
    private static final String PEER_SYNC_JOB = "PEER_SYNC";
    private static final String PIN_EXPIRY_JOB = "PIN_EXPIRY";
    private static final String SCHEDULE_NEVER_NAME = "schedule_never";
    private static final String SESSION_QUEUE_JOB = "SESSION_QUEUE";

    public static JobScheduler getInstance()
    {
        return Holder.instance;
    }
    
    private ConfigurationGroup jobGroup;
    private ConfigurationGroup transportManagerGroup;

    private String auditTidySchedule;
    private String inactiveUserSchedule;
    private String peerSyncSchedule;
    private String pinExpirySchedule;
    private long sessionQueueRuntime;
    /**
     * Localised phrase for "never"; a schedule equal to it, ignoring case, removes the job instead
     * of scheduling it.
     */
    private final String SCHEDULE_NEVER;
    private Scheduler scheduler;

    private boolean initialized;

    private JobScheduler()
    {
        initialized = false;
        jobGroup = ConfigurationStore.getSection("server").registerGroup("jobs");
        jobGroup.addListener(this);
        // Session cleanup interval in seconds, default 120, at least 1.
        jobGroup.registerLong("sessioncleanup", 120L, 1L, 0x7fffffffffffffffL);
        // Quartz cron expressions put seconds first: "0 30 * * * ?" fires at minute 30 of every
        // hour, and "0 0 23 * * ?" daily at 23:00.
        jobGroup.registerSchedule("peersync", "0 30 * * * ?");
        jobGroup.registerSchedule("inactiveuser", "0 0 23 * * ?");
        jobGroup.registerSchedule("pinexpiry", "0 0 12 * * ?");
        jobGroup.registerSchedule("audittidy", "0 0 1 * * ?");
        transportManagerGroup = ConfigurationStore.getSection("transport").registerGroup("general");
        transportManagerGroup.addListener(this);
        SCHEDULE_NEVER = LanguageStore.getPhrase("schedule_never");
    }

    public void deleteJob(String name)
    {
        try {
            // Nothing is logged when no job of this name exists. A name like "PEER_SYNC.a" is
            // split at its first dot and logs LOG_JOB_PEER_SYNC_DELETED with "a"; without a dot
            // the parameter is empty.
            if (scheduler.getJobDetail(name, "DEFAULT") != null)
            {
                String typeName = name;
                String param = "";
                int dotPos = name.indexOf('.');
                if (dotPos > 0)
                {
                    typeName = name.substring(0, dotPos);
                    param = name.substring(dotPos + 1);
                }
                LOGGER.info("LOG_JOB_" + typeName + "_DELETED", param);
                scheduler.deleteJob(name, "DEFAULT");
            }

        } catch (SchedulerException ex) {
            LOGGER.warn("LOG_JOB_" + name + "_DELETE", ex);
        }
    }


    public boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages)
    {
        // Only the jobs group leads to rescheduling here; any other group passed in is ignored.
        if (group == jobGroup)
        {
            long sessionCleanup;
            // sessionQueueRuntime starts at 0 and the setting's minimum is 1, so the first reload
            // always schedules this job; a value of 120 runs SessionQueue every 120 seconds and
            // sets its session TTL to 120.
            if ((sessionCleanup = jobGroup.getLong("sessioncleanup").longValue()) != sessionQueueRuntime)
            {
                Class c = SessionQueue.class;
                sessionQueueRuntime = sessionCleanup;
                scheduleRegularJob("SESSION_QUEUE", c, sessionCleanup);
                SessionQueue.setSessionTTL(sessionQueueRuntime);
            }
            String schedule;
            // The cached schedules start null and equals(null) is false, so the first reload
            // schedules every cron job; later, an unchanged value leaves the running job alone.
            if (!(schedule = jobGroup.getSchedule("peersync")).equals(peerSyncSchedule))
            {
                Class c = PeerSyncJob.class;
                peerSyncSchedule = schedule;
                scheduleCronJob("PEER_SYNC", c, schedule, errors);
            }
            if (!(schedule = jobGroup.getSchedule("inactiveuser")).equals(inactiveUserSchedule))
            {
                Class c = InactiveUserJob.class;
                inactiveUserSchedule = schedule;
                scheduleCronJob("INACTIVE_USER", c, schedule, errors);
            }
            if (!(schedule = jobGroup.getSchedule("audittidy")).equals(auditTidySchedule))
            {
                Class c = AuditTidyJob.class;
                auditTidySchedule = schedule;
                scheduleCronJob("AUDIT_TIDY", c, schedule, errors);
            }
            // Unlike the other schedules, this comparison ignores case.
            if (!(schedule = jobGroup.getSchedule("pinexpiry")).equalsIgnoreCase(pinExpirySchedule))
            {
                Class c = PinExpiry.class;
                pinExpirySchedule = schedule;
                scheduleCronJob("PIN_EXPIRY", c, schedule, errors);
            }
        }
    }

    public void scheduleCronJob(String name, Class<?> c, String cronExpression, List<String> errors)
    {
        scheduleCronJob(name, c, cronExpression, null, errors);
    }

    public void scheduleCronJob(String name, Class<?> c, String cronExpression, Map<String, Object> jobParams, List<String> errors)
    {
        // Calls made before scheduleJobs has run are ignored.
        if (!isInitialized())
            return;
        try
        {
            // The old job is removed first, so a blank, "never" or invalid expression leaves the
            // job unscheduled rather than on its previous timetable.
            deleteJob(name);
            if (cronExpression != null && cronExpression.length() > 0)
            {
                if (SCHEDULE_NEVER.equalsIgnoreCase(cronExpression))
                {
                    scheduler.deleteJob(name, "DEFAULT");
                } else
                {
                    // The CronTrigger constructor parses the expression and throws ParseException
                    // on bad syntax; optional parameters ride on the trigger's data map.
                    CronTrigger trigger = new CronTrigger(name, "DEFAULT", cronExpression);
                    if (jobParams != null) {
                        JobDataMap jobMap = new JobDataMap(jobParams);
                        trigger.setJobDataMap(jobMap);
                    }
                    scheduleDefaultJob(trigger, c);
                }
            } else
            {
                scheduler.deleteJob(name, "DEFAULT");
            }
        }
        catch (ParseException ex)
        {
            // Failures go to the log and, when the caller passed a list, into it as localised
            // messages; none is rethrown.
            LOGGER.error("CRON_SCHEDULE_INVALID", cronExpression);
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("CRON_SCHEDULE_INVALID", cronExpression));
            }
        }
        catch (SchedulerException e)
        {
            LOGGER.error("LOG_REMOVE_JOB_FAILED", name);
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("LOG_REMOVE_JOB_FAILED", name));
            }
        }
        catch (UnsupportedOperationException e) {
            LOGGER.error("CRON_SCHEDULE_UNSUPPORTED", cronExpression);
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("CRON_SCHEDULE_UNSUPPORTED", cronExpression));
            }
        }
    }

    public void scheduleDefaultJob(Trigger t, Class<?> c)
    {
        // Job and trigger share one name, which lets deleteJob remove both by that name.
        JobDetail d = new JobDetail(t.getName(), "DEFAULT", c);
        String name = t.getName();
        String typeName = name;
        String param = "";
        int dotPos = name.indexOf('.');
        if (dotPos > 0)
        {
            typeName = name.substring(0, dotPos);
            param = name.substring(dotPos + 1);
        }
        try
        {
            scheduler.scheduleJob(d, t);
            LOGGER.info("LOG_JOB_" + typeName + "_SCHEDULED", param);
        }
        catch (SchedulerException ex)
        {
            // A scheduling failure is logged as fatal and swallowed, so callers get no signal.
            LOGGER.fatal("LOG_JOB_" + typeName + "_FAILED", ex, param);
        }
    }

    public void scheduleJobs(ServletContext context)
        throws SchedulerException
    {
        // The factory is read from the servlet context under Quartz's standard attribute key and
        // used directly.
        StdSchedulerFactory factory = (StdSchedulerFactory)context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
        scheduler = factory.getScheduler();
        // Every job this scheduler fires is built through PinsafeJobFactory, which reuses a
        // class's getInstance result when there is one.
        scheduler.setJobFactory(new PinsafeJobFactory());
        // Set before the reloads below, since scheduleCronJob does nothing while initialized is
        // false.
        initialized = true;
        AuditTidyJob.registerConfiguration();
        InactiveUserJob.registerConfiguration();
        PINsafeLogManager.getInstance().scheduleLogTidy();
        // Null lists mean startup problems reach only the log.
        reloadConfiguration(jobGroup, null, null);
        reloadConfiguration(transportManagerGroup, null, null);
        try
        {
            // Optional pool monitoring: -DpoolCheckSeconds=30 runs PoolTracker every 30 seconds,
            // while a missing, zero, negative or non-numeric value schedules nothing.
            int seconds = Integer.parseInt(System.getProperty("poolCheckSeconds", "0"));
            if (seconds > 0)
            {
                scheduleRegularJob("POOL_TRACKER", PoolTracker.class, seconds);
            }
        }
        catch (NumberFormatException ex) { }
    }

    public void scheduleRegularJob(String name, Class<?> c, long intervalSeconds)
    {
        // Deleting first means a repeat call with a new interval replaces the job instead of
        // failing on the existing name.
        deleteJob(name);
        // The interval is in seconds and is converted here: 120 becomes 120000 ms.
        scheduleDefaultJob(new SimpleTrigger(name, "DEFAULT", SimpleTrigger.REPEAT_INDEFINITELY, intervalSeconds * 1000L), c);
    }
}
