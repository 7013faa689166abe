/*
 * Decides whether a user's PIN has aged past its limit, both on demand for login, PIN change and
 * code provisioning, and as a scheduled Quartz job that sweeps the user database. Each entry point
 * first calls updateThresholdDays, which turns the configured day counts into local day numbers
 * held in instance fields. pinExpired then compares the day of the user's latest PIN change or PIN
 * reset against those numbers through checkPinExpired. The job path instead asks the database for
 * users past a threshold and either resends credentials, locks them or sends warning messages.
 * lastDay is set during a check and read back by getLastWarning.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Policy enforcement by default Pin Expiry is not set - users are not required
 * to change their pin
 */

public class PinExpiry extends AbstractPolicy implements Job
{

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PinExpiry.class);

	/**
	 * 86,400,000 ms, used both to turn calendar times into day numbers and to turn day numbers
	 * back into dates.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	private static ConfigurationGroup pinGroup;
	private long expireAutoDay;
	/**
	 * Day numbers as produced by unixDay: a last change before expireDay (expireAutoDay after a
	 * reset) is expired, and one on or before warnDay (warnAutoDay) warns; the values are only
	 * meaningful after updateThresholdDays has run.
	 */
	private long expireDay;
	private int graceDays;
	private int pinExpiryAutoDays;
	private int pinExpiryDays;
	private boolean resetOnExpiry;
	private long warnAutoDay;
	private long warnDay;

	/**
	 * Must run before any check, because updateThresholdDays reads the static pinGroup assigned
	 * here; an expiry of 0 days turns the policy off, and an auto expiry of 0 means reuse the
	 * ordinary expiry.
	 */
	public static void registerConfiguration()
	{
		pinGroup = policySection.registerGroup("pin");
		pinGroup.registerLong("pinexpirydays", 0L, 0L, 9999L);
		pinGroup.registerLong("pinexpiryautodays", 0L, 0L, 999L);
		pinGroup.registerLong("pinexpirywarndays", 7L, 0L, 99L);
		pinGroup.registerBoolean("resetonexpiry", false);
		pinGroup.registerLong("pinchangegrace", 0L, 0L, 99L);
	}

	/**
	 * Set when the last change falls exactly on the expiry day, so that getLastWarning reports
	 * expiry today.
	 */
	private boolean lastDay = false;

	@Override
	public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String newPassword, boolean repositoryPassword, String newPIN)
	{
		Result result;
		// Users whose rights need no PIN pass at once; everyone else gets the same expiry test as
		// login.
		if (!AlwaysUsePinForSingleChannel.userNeedsAPin(userData.getRights()))
		{
			result = Result.PASS;
		}
		else
		{
			updateThresholdDays();
			result = pinExpired(userData);
		}
		return result;
	}

	/**
	 * Equal to the threshold means the last valid day (WARN), earlier means expired, and at or
	 * before warn means close to expiry; when a grace period is set, an expired user stays on WARN
	 * until unlock day plus graceDays has passed, otherwise or with no recorded unlock the account
	 * is locked and ERROR returned; a null change date passes.
	 */
	private Result checkPinExpired(PINsafeUser userData, Date latestChange, long threshold, long warn)
	{
		Result result;
		if (latestChange != null)
		{
			GregorianCalendar changeDate = new GregorianCalendar();
			changeDate.setTime(latestChange);
			long changeDay = unixDay(changeDate);

			if (changeDay == threshold)
			{
				lastDay = true;
				result = Result.WARN;
			}
			else if (changeDay < threshold)
			{
				if (graceDays > 0)
				{
					Date lastUnlock = userData.getLastActivity(Activity.ACCOUNT_UNLOCKED);
					if (lastUnlock == null)
					{
						lockUser(userData);
						result = Result.ERROR;
					}
					else
					{
						Calendar graceDate = new GregorianCalendar();
						graceDate.setTime(lastUnlock);
						// For an unlock on day 100 and graceDays 3 the grace day is 103: a check
						// on day 103 warns and one on day 104 locks.
						graceDate.add(Calendar.DAY_OF_MONTH, graceDays);
						
						// Grace period is inclusive of the last day. If the day it is being checked is the day it was unlocked this is the FIRST day so is not expired.
						if (unixDay(graceDate) < unixDay(new GregorianCalendar()))
						{
							lockUser(userData);
							result = Result.ERROR;
						}
						else
						{
							result = Result.WARN;
						}
					}
				}
				else
				{
					lockUser(userData);
					result = Result.ERROR;
				}
			}
			else if (changeDay <= warn)
			{
				result = Result.WARN;
			}
			else
			{
				result = Result.PASS;
			}
		}
		else
		{
			result = Result.PASS;
		}
		return result;
	}

	/**
	 * Used when resetonexpiry is on: each user the database lists for this change type against the
	 * warn day gets fresh credentials through MessageDispatcher instead of a lock, and each user
	 * record is closed in finally even if sending throws.
	 */
	private void doAutoReset(Activity changeType, long warn)
	{
		Database database = DatabaseManager.getDatabase();
		Set<String> users = database.getExpiredUsers(unixDayToDate(warn), changeType);
		if (users == null)
		{
			return;
		}
		for (String username : users)
		{
			PINsafeUser userData = null;
			try
			{
				userData = database.getUser(username);
				MessageDispatcher.setAndSendCredentials(userData);
			}
			finally
			{
				if (userData != null)
				{
					userData.close();
				}
			}
		}
	}

	/**
	 * Locks each listed user, unless a grace period is set and the grace day is today or later, in
	 * which case the user is sent an expiry message with the days left.
	 */
	private void doCheckExpiry(Activity changeType, long threshold)
	{
		Database database = DatabaseManager.getDatabase();
		Set<String> users = database.getExpiredUsers(unixDayToDate(threshold), changeType);
		if (users == null)
		{
			return;
		}
		for (String username : users)
		{
			PINsafeUser userData = null;
			try
			{
				userData = database.getUser(username);

				if (graceDays > 0)
				{
					Date lastUnlock = userData.getLastActivity(Activity.ACCOUNT_UNLOCKED);

					// -1 stands for no recorded unlock, so that case falls through to locking.
					int daysLeft = -1;
					if (lastUnlock != null)
					{
						Calendar graceDate = new GregorianCalendar();
						graceDate.setTime(lastUnlock);
						graceDate.add(Calendar.DAY_OF_MONTH, graceDays);
						// Unlock on day 100, graceDays 3 and today 101 give 103 - 101 = 2 days
						// left; today 104 gives -1 and a lock.
						daysLeft = (int) (unixDay(graceDate) - unixDay(new GregorianCalendar()));
					}

					if (daysLeft < 0)
					{
						lockUser(userData);
					}
					else
					{
						MessageDispatcher.sendPinExpiry(userData, daysLeft);
					}
				}
				else
				{
					lockUser(userData);
				}
			}
			finally
			{
				if (userData != null)
				{
					userData.close();
				}
			}
		}
	}

	/**
	 * Sends a days-left message to each user the database returns as pending between warnDay and
	 * expireDay, using the later of PIN change and PIN reset to choose the threshold, as
	 * pinExpired does.
	 */
	private void doCheckWarnings()
	{
		Database database = DatabaseManager.getDatabase();
		Set<String> users = database.getPendingUsers(unixDayToDate(warnDay), unixDayToDate(expireDay));
		if (users == null)
		{
			return;
		}
		for (String username : users)
		{
			PINsafeUser userData = null;
			try
			{
				userData = database.getUser(username);
				Date lastChangePin = userData.getLastActivity(Activity.CHANGE_PIN);
				Date lastPinReset = userData.getLastActivity(Activity.PIN_RESET);
				Date latestChange = lastChangePin;
				long threshold = expireDay;
				// A reset is used when no change is recorded or the reset is strictly later; with
				// equal timestamps the change is kept.
				if (latestChange == null || (lastPinReset != null && lastPinReset.after(latestChange)))
				{
					latestChange = lastPinReset;
					threshold = expireAutoDay;
				}

				GregorianCalendar changeDate = new GregorianCalendar();
				changeDate.setTime(latestChange);
				long changeDay = unixDay(changeDate);
				// Days left is change day minus the expiry day; expiry day 910 and change day 915
				// gives 5.
				MessageDispatcher.sendPinExpiry(userData, (int) (changeDay - threshold));
			}
			finally
			{
				if (userData != null)
				{
					userData.close();
				}
			}
		}
	}

	/**
	 * Recomputes thresholds first so each run measures from the current day and current
	 * configuration; nothing happens when pinexpirydays is 0, even if an auto expiry is set, and
	 * the run stops after the start log line when no mode is configured.
	 */
	@Override
	public void execute(JobExecutionContext context)
	{
		updateThresholdDays();
		if (pinExpiryDays > 0)
		{

			LOGGER.info("PIN_EXPIRY_STARTED");

			if (ModeManager.getMode() == null)
			{
				// no mode set - don't bother checking expiry
				return;
			}
			// Auto reset replaces the expiry pass: CHANGE_PIN users are matched against warnDay
			// and PIN_RESET users against warnAutoDay.
			if (resetOnExpiry)
			{
				doAutoReset(Activity.CHANGE_PIN, warnDay);
				doAutoReset(Activity.PIN_RESET, warnAutoDay);
			}
			else
			{
				doCheckExpiry(Activity.CHANGE_PIN, expireDay);
				doCheckExpiry(Activity.PIN_RESET, expireAutoDay);
			}
			if (warnDay > 0)
			{
				doCheckWarnings();
			}

			LOGGER.info("PIN_EXPIRY_COMPLETED");
		}
	}

	@Override
	public String getLastError()
	{
		return "AGENT_ERROR_PIN_EXPIRED";
	}

	@Override
	public String getLastWarning()
	{
		return lastDay ? "AGENT_WARN_PIN_EXPIRES_TODAY" : "AGENT_WARN_PIN_EXPIRY";
	}

	/**
	 * The expiry error key serves as the lock reason, and the log carries the user name with the
	 * localized phrase for that key.
	 */
	private void lockUser(PINsafeUser userData)
	{
		userData.lockAccount("AGENT_ERROR_PIN_EXPIRED", false);
		LOGGER.warn("LOG_USER_LOCKED", userData.getUsername(), LanguageStore.getPhrase("AGENT_ERROR_PIN_EXPIRED"));
	}

	@Override
	public Result login(PINsafeUser userData, AuthenticationChannel channel)
	{
		updateThresholdDays();
		return pinExpired(userData);
	}

	/**
	 * Requires updateThresholdDays to have run; a change with no later reset uses expireDay and
	 * warnDay (and always passes when pinExpiryDays is 0), while a later or equal-dated reset uses
	 * the auto thresholds.
	 */
	private Result pinExpired(PINsafeUser userData)
	{
		boolean userHasPin = AlwaysUsePinForSingleChannel.userNeedsAPin(userData.getRights());
		
		Result result;
		if (((pinExpiryDays == 0) && (pinExpiryAutoDays == 0)) || (userData.getPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES)) || !userHasPin)
		{
			// PIN Expiry not set or set to never expire this user or can't have a PIN
			result = Result.PASS;
		}
		else
		{
			Date lastChangePin = userData.getLastActivity(Activity.CHANGE_PIN);
			Date lastPinReset = userData.getLastActivity(Activity.PIN_RESET);
			
			if ((lastPinReset == null) && (lastChangePin == null))
			{
				// User has never changed pin so it can't expire
				result = Result.PASS;
			}
			else if ((lastChangePin != null) && ((lastPinReset == null) || lastPinReset.compareTo(lastChangePin) < 0))
			{
				// Has not been reset since last PIN change
				result = (pinExpiryDays == 0) ? Result.PASS : checkPinExpired(userData, lastChangePin, expireDay, warnDay);
			}
			else
			{
				result = checkPinExpired(userData, lastPinReset, expireAutoDay, warnAutoDay);
			}
		}

		return result;
	}

	@Override
	public Result provisionCode(PINsafeUser userData)
	{
		updateThresholdDays();
		return pinExpired(userData);
	}

	/**
	 * PIN age never blocks resetting a PIN or a code.
	 */
	@Override
	public Result reset(PINsafeUser userData)
	{
		return Result.PASS;
	}

	@Override
	public Result resetCode(PINsafeUser userData)
	{
		return Result.PASS;
	}

	/**
	 * Counts whole days since the epoch in the calendar's local time by adding the zone and DST
	 * offsets before dividing; 10 days plus 23:30 UTC with a +1 hour offset becomes 11 days plus
	 * 0:30, so day 11.
	 */
	private long unixDay(Calendar date)
	{
		long offset = date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET);
		long day = (long) (Math.floor((date.getTimeInMillis() + offset) / (double) MILLISECS_PER_DAY));
		return day;
	}

	/**
	 * Turns a unixDay number back into a SQL date for the database queries: day 3 becomes
	 * 259,200,000 ms, midnight UTC of that day.
	 */
	private java.sql.Date unixDayToDate(long day)
	{
		return new java.sql.Date(day * MILLISECS_PER_DAY);
	}

	/**
	 * Reads configuration afresh on every call and converts day counts into day numbers relative
	 * to today; with today day 20000, expiry 90 and warn 7, expireDay is 19910 and warnDay 19917,
	 * so a change on 19915 warns, on 19910 warns as the last day, and on 19909 is expired.
	 */
	private void updateThresholdDays()
	{
		// Calculate threshold days
		pinExpiryDays = pinGroup.getLong("pinexpirydays").intValue();
		pinExpiryAutoDays = pinGroup.getLong("pinexpiryautodays").intValue();
		if (pinExpiryAutoDays == 0)
		{
			pinExpiryAutoDays = pinExpiryDays;
		}

		Calendar expireDate = new GregorianCalendar();
		expireDate.add(Calendar.DAY_OF_MONTH, -pinExpiryDays);
		expireDay = unixDay(expireDate);

		Calendar expireAutoDate = new GregorianCalendar();
		expireAutoDate.add(Calendar.DAY_OF_MONTH, -pinExpiryAutoDays);
		expireAutoDay = unixDay(expireAutoDate);

		// Pin change warning thresholds
		GregorianCalendar warnDate = new GregorianCalendar();
		int pinExpiryWarnDays = pinGroup.getLong("pinexpirywarndays").intValue();
		warnDate.add(Calendar.DAY_OF_MONTH, pinExpiryWarnDays - pinExpiryDays);
		warnDay = unixDay(warnDate);

		GregorianCalendar warnAutoDate = new GregorianCalendar();
		warnAutoDate.add(Calendar.DAY_OF_MONTH, pinExpiryWarnDays - pinExpiryAutoDays);
		warnAutoDay = unixDay(warnAutoDate);

		resetOnExpiry = pinGroup.getBoolean("resetonexpiry");

		graceDays = pinGroup.getLong("pinchangegrace").intValue();
	}
}
