/*
 * Ages a user's PIN from the later of its last change and last reset, warning as expiry nears and
 * locking the account once it has expired. updateThresholdDays turns the configured day counts
 * into local day numbers held in instance fields, and every caller refreshes them before
 * pinExpired compares against them. The login, PIN change, reset and reset-code hooks run this
 * check for one user, while execute, as a Quartz job, sweeps the unlocked users of each repository
 * server. registerConfiguration must run before any of these, since it sets the static group they
 * read.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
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
 * This class implements the various tests that are required as part of PIN
 * expiry policy checking. The current tests are: - Has the PIN expired (the
 * account is then locked)? - Is the PIN about to expire?
 */
public class PinExpiry extends Policy implements Job {

    public static final String AGENT_ERROR_PIN_EXPIRED = "AGENT_ERROR_PIN_EXPIRED";
    public static final String AGENT_WARN_PIN_EXPIRY = "AGENT_WARN_PIN_EXPIRY";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinExpiry.class);
    private static final long MILLISECS_PER_DAY = 86400000;
    private static ConfigurationGroup pinGroup;
    /**
     * Local day number on or before which a last PIN change counts as expired; with warnDay and
     * pinExpiryDays it is recomputed by updateThresholdDays before each pinExpired call.
     */
    private long expireDay;
    private int pinExpiryDays;
    private long warnDay;

    /**
     * Register PIN expiry configuration
     */
    public static void registerConfiguration() {

        logger.debugEntering();

        pinGroup = policySection.getGroup("pin");
        // pinexpirydays defaults to 0, which pinExpired treats as never expiring; the warning
        // period defaults to 7 days.
        pinGroup.registerLong("pinexpirydays", 0L, 0L, Integer.MAX_VALUE);
        pinGroup.registerLong("pinexpirywarndays", 7L, 0L, Integer.MAX_VALUE);

        logger.debugLeaving();

    }

    @Override
    public Result changePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN, String newPIN) {
        logger.debugEntering(user, channel, oldPIN, newPIN);
        Result result;
        if (useotc) {
            result = Result.PASS;
        }
        else {
            updateThresholdDays();
            result = pinExpired(user);
        }
        logger.debugLeaving(result);
        return result;
    }

    @Override
    public void execute(JobExecutionContext context) {

        logger.debugEntering(context);

        updateThresholdDays();

        // With no mode there is no source of users, so the sweep does nothing.
        if (ModeManager.getMode() == null) return;
        for (RepositoryServer server : RepositoryManager.getInstance().getServers()) {
            int serverID = server.getServerID();
            Set<String> users = ModeManager.getMode().getUsers(serverID);
            // A null user set ends the whole sweep, leaving any later servers unchecked.
            if (users == null) {
                logger.error("LOG_PINSAFE_DATA_ERROR");
                return;
            }
            for (String username : users) {
                PINsafeUser user = null;
                try {
                    user = ModeManager.getMode().getUser(username);
                    // Already locked users are skipped, so the sweep does not lock or message them
                    // again; for the others pinExpired may lock them or send an expiry warning,
                    // and its result is not used.
                    if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
                        pinExpired(user);
                    }
                }
                finally {
                    if (user != null) user.close();
                }
            }
        }
        logger.debugLeaving();

    }

    @Override
    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_PIN_EXPIRED);
        return AGENT_ERROR_PIN_EXPIRED;
    }

    @Override
    public String getLastWarning() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_WARN_PIN_EXPIRY);
        return AGENT_WARN_PIN_EXPIRY;
    }

    @Override
    public Result login(PINsafeUser user, Auth.Channel channel) {
        logger.debugEntering(user, channel);
        updateThresholdDays();
        Result result = pinExpired(user);
        logger.debugLeaving(result);
        return result;
    }

    private Result pinExpired(PINsafeUser user) {

        logger.debugEntering(user);

        Result result;

        // Unlimited means that the PIN never expires.
        if (pinExpiryDays == 0 || user.getPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES)
                || user.getGroups().contains(PINsafeUser.UserFunction.PINLESS)) result = Result.PASS;
        else {

            // Get the most recent of the last pin change, and pin reset dates.
            Date lastChanged = user.getTimestamp(PINsafeUser.TimestampType.CHANGEPIN);
            Date lastReset = user.getTimestamp(PINsafeUser.TimestampType.PIN_RESET);
            // Either timestamp may be missing; fall back to whichever one exists.
            Date lastPinChange = lastChanged;
            // A reset counts only when it is later than the last change, so a PIN reset after its
            // last change restarts the clock from the reset; with neither timestamp the user
            // passes.
            if (lastPinChange == null || (lastReset != null && lastReset.after(lastPinChange))) {
                lastPinChange = lastReset;
            }
            if (lastPinChange != null) {
                /*
                 * expireDay is today minus the number of days a PIN is valid for; a PIN
                 * last changed on or before that day has expired. warnDay is expireDay
                 * plus the warning period; a PIN last changed on or before that day
                 * triggers a warning.
                 */
                GregorianCalendar lastPinChangeCal = new GregorianCalendar();
                lastPinChangeCal.setTime(lastPinChange);
                // Example: pinexpirydays 90, warning days 7 and today's day number 20000 give
                // expireDay 19910 and warnDay 19917; a last change on day 19910 or earlier locks,
                // days 19911 to 19917 warn, later days pass.
                long currentUnixDay = unixDay(lastPinChangeCal);
                if (currentUnixDay <= expireDay) {
                    // Locking sets the flag, records the lock time and notifies the user before
                    // the result is reported as an error.
                    user.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, true);
                    user.updateTimestamp(PINsafeUser.TimestampType.LOCKED);
                    MessageDispatcher.sendAccountLocked(user);
                    result = Result.ERROR;
                    logger.warn("LOG_USER_LOCKED", user.getUsername(),
                            LanguageStore.getPhrase(AGENT_ERROR_PIN_EXPIRED));

                }
                else if (currentUnixDay <= warnDay) {
                    // Sends the days left before the last change falls on expireDay; a last change
                    // on day 19915 with expireDay 19910 sends 5.
                    MessageDispatcher.sendPinExpiry(user, (int) (currentUnixDay - expireDay));
                    result = Result.WARN;
                }
                else {
                    result = Result.PASS;
                }
            }
            else {
                result = Result.PASS;
            }
        }

        logger.debugLeaving(result);

        return result;

    }

    @Override
    public Result reset(PINsafeUser user) {
        logger.debugEntering(user);
        updateThresholdDays();
        Result result = pinExpired(user);
        logger.debugLeaving(result);
        return result;
    }

    @Override
    public Result resetCode(PINsafeUser user) {
        logger.debugEntering(user);
        updateThresholdDays();
        Result result = pinExpired(user);
        logger.debugLeaving(result);
        return result;
    }

    private long unixDay(Calendar cal) {

        logger.debugEntering();

        // Adds the zone and daylight-saving offsets before dividing so that day boundaries fall at
        // local midnight rather than UTC midnight.
        long tz = cal.get(Calendar.ZONE_OFFSET);
        long dst = cal.get(Calendar.DST_OFFSET);
        long fix = tz + dst;
        // Floor keeps instants before the epoch on the earlier day; with a +1 hour offset, 23:30
        // UTC on day 0 becomes 88200000 ms and so day 1.
        long n = (long) Math.floor((cal.getTimeInMillis() + fix) / (double) MILLISECS_PER_DAY);

        logger.debugLeaving(n);

        return n;

    }

    private void updateThresholdDays() {

        logger.debugEntering();

        pinExpiryDays = pinGroup.getLong("pinexpirydays").intValue();
        GregorianCalendar expiryCal = new GregorianCalendar();
        // Moves today back by the expiry period; with 0 days expireDay is today, but pinExpired
        // never compares against it in that case.
        expiryCal.add(Calendar.DATE, -pinExpiryDays);
        expireDay = unixDay(expiryCal);
        GregorianCalendar warnCal = new GregorianCalendar();
        // Adds warning days minus expiry days in one step, so warnDay equals expireDay plus the
        // warning period, for example 7 - 90 = -83 days from today.
        warnCal.add(Calendar.DATE, pinGroup.getLong("pinexpirywarndays").intValue() - pinExpiryDays);
        warnDay = unixDay(warnCal);

        logger.debugLeaving();
    }

}
