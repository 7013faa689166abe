/*
 * Quartz job that logs the number of active database pool connections, but only when it differs
 * from the previous reading.
 */
package com.dalrevel.pinsafe.server.job;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.database.ConnectionPoolManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class PoolTracker
        implements Job{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PoolTracker.class);
    /**
     * Static because PinsafeJobFactory builds a new PoolTracker on each firing; starting at -1
     * makes the first reading of zero or more get logged.
     */
    private static int last = -1;

    public void execute(JobExecutionContext context) {
        int active = ConnectionPoolManager.getInstance().getNumActive();
        if (last != active)
        {
            logger.info(active + " active Pool connection(s)");
            last = active;
        }
    }
}
