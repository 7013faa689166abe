package com.dalrevel.pinsafe.job;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.PeerSyncJob;
import com.dalrevel.pinsafe.policy.InactiveUserJob;
import com.dalrevel.pinsafe.policy.PinExpiry;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;

import java.text.ParseException;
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

/**
 * Set up and reconfigure jobs that run after intervals
 */
public class JobScheduler implements ConfigurationListener
{
    /** Name of <code>InactiveUserJob</code> if scheduled */
    private static final String INACTIVE_USER_JOB = "INACTIVE_USER";

    /** Name of <code>PeerSyncJob</code> if scheduled */
    private static final String PEER_SYNC_JOB = "PEER_SYNC";

    /** Name of <code>PinExpiry</code> if scheduled */
    private static final String PIN_EXPIRY_JOB = "PIN_EXPIRY";

    /** Name of <code>SessionQueue</code> if scheduled */
    private static final String SESSION_QUEUE_JOB = "SESSION_QUEUE";

    /** Name of <code>PinsafeTransportManager</code> if scheduled */
    private static final String TRANSPORT_MANAGER_JOB = "TRANSPORT_MANAGER";

    /** Name of <code>schedule_never</code> phrase in the <code>LanguageStore</code> */
    private static final String SCHEDULE_NEVER_NAME = "schedule_never";

    /** Log all messages */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(JobScheduler.class);

    /**
     * Gets the current <code>JobScheduler</code> as a singleton
     * 
     * @return populated <code>JobScheduler</code>
     */
    public static JobScheduler getInstance()
    {
        logger.debugEntering();

        return (Holder.instance);
    }

    /** <code>ConfigurationGroup</code> containing job settings */
    private ConfigurationGroup jobGroup;

    /** Where we actually carry out the work of the quartz library, set by <code>scheduleJobs</code> */
    private Scheduler scheduler;

    /** <code>ConfigurationGroup</code> containing transport manager settings */
    private ConfigurationGroup transportManagerGroup;

    /**
     * <code>String</code> phrase for a job that has been set to run "never", this is retrieved from the
     * <code>LanguageStore</code>
     */
    private final String SCHEDULE_NEVER;

    /** Schedule recurrence when <code>InactiveUserJob</code> runs */
    private String inactiveUserSchedule;

    /** Schedule recurrence when <code>PeerSyncJob</code> runs */
    private String peerSyncSchedule;

    /** Schedule recurrence when <code>PinExpiry</code> runs */
    private String pinExpirySchedule;

    /** Interval in seconds between session queue cleanups */
    private long sessionQueueRuntime;

    /** Send interval for transport manager */
    private long transportManagerRuntime;

    /**
     * Initalize scheduler
     */
    private JobScheduler()
    {
        logger.debugEntering();

        // register job settings
        jobGroup = ConfigurationStore.getSection("server").getGroup("jobs");
        jobGroup.addListener(this);
        jobGroup.registerLong("sessioncleanup", 120L, 1L, Long.MAX_VALUE);
        jobGroup.registerString("peersync", "0 30 * * * ?");
        jobGroup.registerString("inactiveuser", "0 0 11 * * ?");
        jobGroup.registerString("pinexpiry", "0 0 12 * * ?");

        // initialize transport manager
        transportManagerGroup = ConfigurationStore.getSection("transport").getGroup("general");
        transportManagerGroup.addListener(this);
        transportManagerGroup.registerLong("sendinterval",
                                           10L,
                                           1L,
                                           Long.MAX_VALUE);

        SCHEDULE_NEVER = LanguageStore.getPhrase(SCHEDULE_NEVER_NAME);

        logger.debugLeaving();
    }

    /**
     * Clears job scheduled by the given id
     * 
     * @param jobName <code>String</code> to delete
     */
    public void deleteJob(String jobName)
    {
        try
        {
            JobDetail detail;

            detail = scheduler.getJobDetail(jobName, Scheduler.DEFAULT_GROUP);

            if (detail != null)
            {
                String group;
                String name;

                // separate out name to remove properties
                name = jobName;
                group = "";

                int index = jobName.indexOf('.');

                if (index > 0)
                {
                    name = jobName.substring(0, index);
                    group = jobName.substring(index + 1);
                }

                logger.info("LOG_JOB_" + name + "_DELETED", group);
                scheduler.deleteJob(jobName, Scheduler.DEFAULT_GROUP);
            }
        }
        catch (SchedulerException exception) {}
    }

    /**
     * Reload a configuration group
     * 
     * @param group <code>ConfigurationGroup</code> that changed
     * @return <code>String</code> message to display or log
     */
    public String reloadConfiguration(ConfigurationGroup group)
    {
        logger.debugEntering();

        Class jobClass;

        long ssecs;
        long sisecs;

        // only reschedule when values change

        // session queue
        ssecs = jobGroup.getLong("sessioncleanup");

        if (ssecs != sessionQueueRuntime)
        {
            sessionQueueRuntime = ssecs;

            jobClass = SessionQueue.class;

            scheduleRegularJob(SESSION_QUEUE_JOB, jobClass, sessionQueueRuntime);
        }

        // transport manager
        sisecs = transportManagerGroup.getLong("sendinterval");

        if (sisecs != transportManagerRuntime)
        {
            transportManagerRuntime = sisecs;

            jobClass = PinsafeTransportManager.class;

            scheduleRegularJob(TRANSPORT_MANAGER_JOB, jobClass, transportManagerRuntime);
        }

        // peer synch
        String manpower;

        manpower = jobGroup.getTrimmedString("peersync");

        if (!manpower.equals(peerSyncSchedule))
        {
            peerSyncSchedule = manpower;

            jobClass = PeerSyncJob.class;

            scheduleCronJob(PEER_SYNC_JOB, jobClass, peerSyncSchedule);
        }

        // disabling of inactive users
        String idle;

        idle = jobGroup.getTrimmedString("inactiveuser");

        if (!idle.equals(inactiveUserSchedule))
        {
            inactiveUserSchedule = idle;

            jobClass = InactiveUserJob.class;

            scheduleCronJob(INACTIVE_USER_JOB, jobClass, inactiveUserSchedule);
        }

        // PIN expiry
        String stolen;

        stolen = jobGroup.getTrimmedString("pinexpiry");

        if (!stolen.equalsIgnoreCase(pinExpirySchedule))
        {
            pinExpirySchedule = stolen;

            jobClass = PinExpiry.class;

            scheduleCronJob(PIN_EXPIRY_JOB, jobClass, pinExpirySchedule);
        }

        logger.debugLeaving();

        return (null);
    }

    /**
     * Schedule a job by an id to run regularly on according to a cron expression
     * 
     * @param job <code>String</code> id for storing in scheduler service
     * @param jobClass <code>Class</code> to implements
     * @param text <code>String</code> cron expression of times when job runs, set to a blank string or <code>null</code>
     *            to never run
     */
    public void scheduleCronJob(String job, Class jobClass, String text)
    {
        scheduleCronJob(job, jobClass, text, null);
    }

    /**
     * Schedule a job by an id to run regularly on according to a cron expression
     * 
     * @param job <code>String</code> id for storing in scheduler service
     * @param jobClass <code>Class</code> to implements
     * @param text <code>String</code> cron expression of times when job runs, set to a blank string or <code>null</code>
     *            to never run
     * @param data <code>Map</code> of <code>String</code> keys to store with job
     */
    public void scheduleCronJob(String job, Class jobClass, String text, Map<String, Object> data)
    {
        try
        {
            // first try and clear any current job
            deleteJob(job);

            // next attempt to schedule if some text was actually entered for the job
            if ((text != null) && (text.length() > 0))
            {
                // a schedule of "never" just removes the job
                if (SCHEDULE_NEVER.equalsIgnoreCase(text))
                {
                    scheduler.deleteJob(job, Scheduler.DEFAULT_GROUP);
                }
                else
                {
                    CronTrigger trigger;

                    trigger = new CronTrigger(job, Scheduler.DEFAULT_GROUP, text);

                    // add JobDataMap if defined
                    if (data != null) trigger.setJobDataMap(new JobDataMap(data));

                    scheduleDefaultJob(trigger, jobClass);
                }
            }
            else
            {
                scheduler.deleteJob(job, Scheduler.DEFAULT_GROUP);
            }
        }
        catch (ParseException exception)
        {
            logger.fatal("LOG_JOB_" + job + "_FAILED", exception);
        }
        catch (SchedulerException exception)
        {
            logger.error("LOG_REMOVE_JOB_FAILED", job);
        }
    }

    /**
     * Schedule a job using the default group
     * 
     * @param trigger <code>Trigger</code>
     * @param jobClass <code>Class</code> to implements, this must implement the <code>Job</code> interface
     */
    public void scheduleDefaultJob(Trigger trigger, Class jobClass)
    {
        JobDetail detail;

        detail = new JobDetail(trigger.getName(), Scheduler.DEFAULT_GROUP, jobClass);

        String group;
        String name;

        // separate out name to remove properties
        name = trigger.getName();
        group = "";

        int index = name.indexOf('.');

        if (index > 0)
        {
            group = name.substring(index + 1);
            name = name.substring(0, index);
        }

        try
        {
            scheduler.scheduleJob(detail, trigger);

            logger.info("LOG_JOB_" + name + "_SCHEDULED", group);
        }
        catch (SchedulerException exception)
        {
            logger.fatal("LOG_JOB_" + name + "_FAILED", exception, group);
        }
    }

    /**
     * Start up the Quartz scheduler
     * 
     * @param context <code>ServletContext</code> to schedule jobs for
     * @throws Exception on a general failure
     */
    public void scheduleJobs(ServletContext context)
        throws Exception
    {
        logger.debugEntering();

        scheduler =
            ((StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY")).getScheduler();
        scheduler.setJobFactory(new JobFactory());

        // build each job
        scheduleRegularJob(SESSION_QUEUE_JOB, SessionQueue.class, sessionQueueRuntime = jobGroup.getLong("sessioncleanup"));
        scheduleRegularJob(TRANSPORT_MANAGER_JOB,
                           PinsafeTransportManager.class,
                           transportManagerRuntime = transportManagerGroup.getLong("sendinterval"));
        InactiveUserJob.registerConfiguration();
        scheduleCronJob(PEER_SYNC_JOB, PeerSyncJob.class, peerSyncSchedule = jobGroup.getTrimmedString("peersync"));
        scheduleCronJob(INACTIVE_USER_JOB,
                        InactiveUserJob.class,
                        inactiveUserSchedule = jobGroup.getTrimmedString("inactiveuser"));
        scheduleCronJob(PIN_EXPIRY_JOB, PinExpiry.class, pinExpirySchedule = jobGroup.getTrimmedString("pinexpiry"));

        logger.debugLeaving();
    }

    /**
     * Schedule a job by an id to run every fixed number of seconds
     * 
     * @param id <code>String</code> id for storing in scheduler service
     * @param jobClass <code>Class</code> to implements
     * @param seconds <code>long</code> interval between calls
     */
    public void scheduleRegularJob(String id, Class jobClass, long seconds)
    {
        // first try and clear any current job
        deleteJob(id);
        scheduleDefaultJob(new SimpleTrigger(id, Scheduler.DEFAULT_GROUP, SimpleTrigger.REPEAT_INDEFINITELY, seconds * 1000L),
                           jobClass);
    }

    /**
     * Decouples the creation of the singleton <code>JobScheduler</code>
     */
    private static class Holder
    {
        /** Singleton for which all other code should go via <code>JobScheduler.getInstance()</code> method */
        private static JobScheduler instance = new JobScheduler();

    }

}
