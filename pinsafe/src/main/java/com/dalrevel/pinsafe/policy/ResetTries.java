package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * Policy class to enforce the limit on PIN resets.
 */
public class ResetTries extends Policy
{
    /**
     * Error constant for users who try to reset themselves too many times.
     */
    public static final String AGENT_ERROR_USER_RESET_TRIES_EXCEEDED = "AGENT_ERROR_USER_RESET_TRIES_EXCEEDED";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ResetTries.class);
    private static ConfigurationGroup selfResetGroup;

    /**
     * Register the ResetTries configuration settings.
     */
    public static void registerConfiguration()
    {
        logger.debugEntering();

        // selfResetGroup stays null until this runs, so the checks below would throw
        // NullPointerException before registration.
        selfResetGroup = policySection.getGroup("selfreset");
        // Defaults to 3 resets and accepts 0 to 127 (Byte.MAX_VALUE). 0 turns the limit off in
        // checkResetTries.
        selfResetGroup.registerLong("reset_tries", 3, 0, Byte.MAX_VALUE);

        logger.debugLeaving();
    }

    /**
     * Checks the users reset tries when reseting. If tries exceeded, locks an account
     * and sends a notification.
     * @param user a user to be checked
     * @return boolean is reset allowed?
     */
    private boolean checkResetTries(PINsafeUser user)
    {
        logger.debugEntering(user);

        int maxSelfResets;
        boolean resetAllowed;

        // The check is ">=", so with the default of 3 the user's fourth attempt, made at a reset
        // count of 3, locks the account. Counts 0 to 2 pass.
        maxSelfResets = selfResetGroup.getLong("reset_tries").intValue();
        resetAllowed = true;

        // a setting of 0 means no limit on self resets
        if ((maxSelfResets != 0) && (user.getResetCount() >= maxSelfResets))
        {
            // Hitting the limit locks the account as well as refusing the reset. The lock flag and
            // lock timestamp are set before the notification goes out.
            user.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, true);
            user.updateTimestamp(PINsafeUser.TimestampType.LOCKED);

            MessageDispatcher.sendAccountLocked(user);
            resetAllowed = false;

            logger.warn("LOG_USER_LOCKED",
                        user.getUsername(),
                        LanguageStore.getPhrase(AGENT_ERROR_USER_RESET_TRIES_EXCEEDED));
        }

        logger.debugLeaving(resetAllowed);

        return resetAllowed;
    }

    /** {@inheritDoc} */
    @Override
    public String getLastError()
    {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_USER_RESET_TRIES_EXCEEDED);

        // The key is always the same, because this policy has only one way to fail.
        return AGENT_ERROR_USER_RESET_TRIES_EXCEEDED;
    }

    /** {@inheritDoc} */
    @Override
    public Result reset(PINsafeUser user)
    {
        logger.debugEntering(user);

        Result result;

        if (checkResetTries(user))
        {
            result = Result.PASS;
        }
        else
        {
            result = Result.ERROR;
        }

        logger.debugLeaving(result);

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Result resetCode(PINsafeUser user)
    {
        logger.debugEntering(user);

        Result result;

        // Same check as reset(). ERROR here means the account was just locked.
        if (checkResetTries(user))
        {
            result = Result.PASS;
        }
        else
        {
            result = Result.ERROR;
        }

        logger.debugLeaving(result);

        return result;
    }
}
