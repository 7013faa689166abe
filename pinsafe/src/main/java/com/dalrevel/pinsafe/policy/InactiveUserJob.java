package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job that locks unlocked accounts with no recorded activity within the last
 * inactiveaccountdays days.
 */
public class InactiveUserJob implements Job {
	/**
	 * Only these count as activity. A PIN reset or an earlier lock does not keep an account
	 * active.
	 */
	private static final PINsafeUser.TimestampType[] actions = new PINsafeUser.TimestampType[] {
			PINsafeUser.TimestampType.CREATION, PINsafeUser.TimestampType.LOGIN, 	PINsafeUser.TimestampType.CHANGEPIN,
			PINsafeUser.TimestampType.SELF_RESET, PINsafeUser.TimestampType.UNLOCKED };
	
	private static ConfigurationGroup configGroup;
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(InactiveUserJob.class);

	public static void registerConfiguration() {
		logger.debugEntering();
		
		configGroup = ConfigurationStore.getSection("policy").getGroup("general");
		// The range 0 to Integer.MAX_VALUE keeps intValue() exact. A value of 0 turns the job off.
		configGroup.registerLong("inactiveaccountdays", 0L, 0L, (long) Integer.MAX_VALUE);
		
		logger.debugLeaving();
	}

	@Override
	public void execute(JobExecutionContext jobExecutionContext) {
		logger.debugEntering((jobExecutionContext));
		
		// Should not run until a mode is available
		if (ModeManager.getMode() == null) {
			// Quit
			return;
		}
		
		// Get the number of days into the past that an account can be inactive
		// before it is locked
		int lockDays = configGroup.getLong("inactiveaccountdays").intValue();
		
		if (lockDays <= 0) {
			// Ignore function
			return;
		}
		
		// Calculate earliest possible date
		GregorianCalendar cal = new GregorianCalendar();
		// The time of day is kept. With 30 days, a run at noon on the 31st gives a cutoff of noon
		// on the 1st.
		cal.add(Calendar.DATE, -lockDays);
		Date earliest = cal.getTime();
		
		for (RepositoryServer server : RepositoryManager.getInstance().getServers()) {
			int serverID = server.getServerID();
			
			// Get a list of all users in each repository
			Set<String> repositoryUsers = ModeManager.getMode().getUsers(serverID);
			
			// A null user list ends the whole run, so later servers are not checked.
			if (repositoryUsers == null) {
				logger.error("LOG_PINSAFE_DATA_ERROR");
				return;
			}
			
			// Check all of the users in the repository
			for (String username : repositoryUsers) {
				PINsafeUser user = null;
				
				try {
					user = ModeManager.getMode().getUser(username);
					
					// Already locked users are skipped so the LOCKED timestamp and message are not
					// repeated.
					if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
						// Only lock the account if there is no activity after
						// the earliest possible date
						Date latest = new Date(0);
						
						// Check all timestamps
						for (int i = 0; i < actions.length; i++) {
							Date event = user.getTimestamp(actions[i]);
							
							if (event != null && event.after(latest)) {
								latest = event;
							}
						}
						
						// If the latest activity is before the earliest possible date
						// then account is inactive
						if (latest.before(earliest)) {
							user.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, true);
							user.updateTimestamp(PINsafeUser.TimestampType.LOCKED);
							MessageDispatcher.sendAccountLocked(user);
							logger.warn("LOG_USER_LOCKED", user.getUsername(), 
										LanguageStore.getPhrase("LOG_USER_INACTIVE"));
						}						
					}
				} finally {
					// The user is closed even if locking or messaging throws.
					if (user != null) {
						user.close();
					}						
				}
			}
		}
				
		logger.debugLeaving();
	}
}
