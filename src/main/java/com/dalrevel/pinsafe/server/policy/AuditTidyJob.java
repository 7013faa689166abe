/*
 * Quartz job that deletes audit records older than a configured number of days.
 * registerConfiguration must run before execute, because execute reads the static configGroup,
 * which is null until then. On each run the job works out a cutoff time and passes it to the
 * database's deleteAudit, then logs the count returned or a warning.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class AuditTidyJob implements Job {

    private static ConfigurationGroup configGroup = null;
    
    public static void registerConfiguration(){
	configGroup = ConfigurationStore.getSection("policy").registerGroup("general");
	// The day count lives in the shared "policy"/"general" group, which GlobalHelpdesk also
	// registers into.
	configGroup.registerLong("auditdaystokeep", 30, 7, 90);	
    }

    private static PINsafeLogger logger = PINsafeLogger.getLogger(AuditTidyJob.class);

    public AuditTidyJob() {
	super();
    }

    public void execute(JobExecutionContext context) {
	// Bail out if we're not configured
	if (DatabaseManager.getDatabase() == null) {
	    return;
	}
	logger.info("AUDIT_TIDY_STARTED");
	// Get the number of days to keep
	int days = configGroup.getLong("auditdaystokeep").intValue();
	// Nothing to keep?
	if (days <= 0) {
	    // A count of zero or less would put the cutoff at or after now, so the job returns before
	    // deleting anything.
	    return;
	}
	// Now work out when
	GregorianCalendar cal = new GregorianCalendar();
	// Calendar days are subtracted from the current local time; with 30 days, a run at noon on the
	// 31st gives a cutoff of noon on the 1st.
	cal.add(Calendar.DATE, -days);
	Date date = cal.getTime();

	int result = DatabaseManager.getDatabase().deleteAudit(new Timestamp(date.getTime()));
	// A negative return is treated as failure; zero or more is the count that gets logged.
	if (result < 0) {
	    logger.warn("AUDIT_TIDY_FAILED");
	} else {
	    logger.info("AUDIT_TIDY_COMPLETED", result);
	}
    }
}
