/*
 * Creates Quartz job instances for the scheduler. It prefers a public static no-argument
 * getInstance method on the job class, so the object that method returns is the one that runs, and
 * otherwise builds a new instance with the no-argument constructor. Any failure is logged and
 * rethrown as a SchedulerException naming the class.
 */
package com.dalrevel.pinsafe.job;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.lang.reflect.Method;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Factory that creates jobs for execution, using a static <code>getInstance</code> method of the job class where one
 * exists
 */
public class JobFactory implements org.quartz.spi.JobFactory
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(JobFactory.class);

    /**
     * {@inheritDoc}
     */
    public Job newJob(TriggerFiredBundle bundle)
        throws SchedulerException
    {
        logger.debugEntering(bundle);

        JobDetail detail;
        Class jobClass;
        Job job = null;

        detail = bundle.getJobDetail();
        jobClass = detail.getJobClass();

        try
        {
            Method method;

            // getMethod finds only public methods, inherited ones included; when none exists,
            // control moves to the constructor fallback below.
            method = jobClass.getMethod("getInstance");
            // Invoking with a null target works only for a static method; an instance method
            // throws, which the general catch reports.
            job = (Job) method.invoke(null);
        }
        catch (NoSuchMethodException exception)
        {
            try
            {
                // This needs an accessible no-argument constructor.
                job = (Job) jobClass.newInstance();
            }
            catch (Exception innerException)
            {
                logger.error(innerException);

                throw new SchedulerException("Problem instantiating class '" + detail.getJobClass().getName() + "'",
                                             innerException);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();

            logger.error(exception);

            throw new SchedulerException("Problem instantiating class '" + detail.getJobClass().getName() + "'",
                                         exception);
        }

        logger.debugLeaving(job);

        return (job);
    }
}
