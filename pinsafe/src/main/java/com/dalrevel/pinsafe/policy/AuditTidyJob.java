/*
 * Scheduled Quartz job that deletes audit records older than a configured number of days;
 * registerConfiguration must run before execute so the shared configGroup is set, then each run
 * computes a cutoff from the current time.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.database.DatabaseManager;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Audit tidy job that removes records automatically after a given
 * period.
 */
public class AuditTidyJob implements Job {

   private static ConfigurationGroup configGroup;

   public static void registerConfiguration() {
      configGroup = ConfigurationStore.getSection("policy").getGroup("general");
      // Defaults:
      // * audit records deleted after 30 days.
      // * minimum is 7 days, maximum 90 days.
      configGroup.registerLong("auditdaystokeep", 30L, 7L, 90L);
   }

   /** {@inheritDoc} */
    public void execute(final JobExecutionContext context) {
      // Without a database there is nothing to tidy, so the run ends quietly.
      if (DatabaseManager.getDatabase() == null) {
         return;
      }

      final int days = configGroup.getLong("auditdaystokeep").intValue();

      // Skips deletion on zero or negative values, keeping all records.
      if (days <= 0) {
         return;
      }

      final GregorianCalendar oldestDate = new GregorianCalendar();
      // With 30 days, the cutoff is this moment 30 days ago; add rolls over month and year
      // boundaries.
      oldestDate.add(GregorianCalendar.DAY_OF_MONTH, -days);
            
      DatabaseManager.getDatabase()
                     .deleteAudit(new Timestamp(oldestDate.getTime().getTime()));
   }
}
