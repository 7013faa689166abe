/*
 * Builds the job object for each Quartz firing. A job class with a public static no-argument
 * getInstance method supplies that shared instance, and any other class is created afresh through
 * its no-argument constructor. Reflection failures are logged and rethrown as a SchedulerException
 * naming the class.
 */
package com.dalrevel.pinsafe.server.job;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class PinsafeJobFactory
    implements JobFactory
{
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PinsafeJobFactory.class);

    public PinsafeJobFactory()
    {
    }

    public Job newJob(TriggerFiredBundle bundle)
        throws SchedulerException
    {
        JobDetail jobDetail;
        Class<?> jobClass;
        jobClass = (jobDetail = bundle.getJobDetail()).getJobClass();
        Job theJob=null;
        Exception exception;
        try
        {
            // getMethod finds only public methods, and invoking with a null target suits only a
            // static one.
            Method getInstance = jobClass.getMethod("getInstance");
            theJob = (Job)getInstance.invoke(null);
            exception = null;
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                // Reached only when getInstance doesn't exist, so such classes get a new object on
                // every firing.
                theJob = (Job)jobClass.newInstance();
                exception = null;
            }
            catch (InstantiationException ex)
            {
                exception = ex;
            }
            catch (IllegalAccessException ex)
            {
                exception = ex;
            }
        }
        catch (InvocationTargetException ex)
        {
            exception = ex;
        }
        catch (IllegalAccessException ex)
        {
            exception = ex;
        }
        if (exception != null)
        {
            LOGGER.error(exception);
            throw new SchedulerException("Problem instantiating class '" + jobDetail.getJobClass().getName() + "'", exception);
        }
        return theJob;
    }
}
