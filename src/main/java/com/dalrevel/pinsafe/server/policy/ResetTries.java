package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Check whether a user has exceeded the permitted number of times he/she can
 * reset his/her PIN or receive a code.
 *
 */
public class ResetTries extends AbstractPolicy {

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ResetTries.class);
    private static ConfigurationGroup selfResetGroup = null;

    /**
     * Register the configuration used by this policy.
     */
    public static void registerConfiguration() {
        selfResetGroup = policySection.registerGroup("selfreset");
        // Default 3, allowed range 0 to 127; 0 means no limit (see checkResetTries).
        selfResetGroup.registerLong("reset_tries", 3L, 0L, 127L);
    }

    /**
     * Check the user's reset count and lock the user out if he/she has exceeded the permitted number of tries.
     *
     * @param userData User whose reset tries are checked
     * @return true if user has not exceeded the permitted number of reset tries and false if user has exceeded the permitted number of reset tries.
     */
    private boolean checkResetTries(PINsafeUser userData) {
        // With a limit of 3, counts 0, 1 and 2 pass and a count of 3 or more fails; a limit of 0
        // passes every count.
        int maxResetCount = selfResetGroup.getLong("reset_tries").intValue();
        if (maxResetCount == 0 || userData.getResetCount() < maxResetCount) {
            return true;
        }
        // Failing the check also locks the account, so both reset and resetCode lock the user as
        // well as refusing.
        userData.lockAccount("AGENT_ERROR_USER_RESET_TRIES_EXCEEDED", true);
        LOGGER.warn("LOG_USER_LOCKED", userData.getUsername(), LanguageStore.getPhrase("AGENT_ERROR_USER_RESET_TRIES_EXCEEDED"));
        return false;
    }

    /**
     * Get the last error.
     *
     * @return Label of the last error
     */
    @Override
    public String getLastError() {
        return "AGENT_ERROR_USER_RESET_TRIES_EXCEEDED";
    }

    /**
     * Check before resetting the PIN.
     *
     * @param userData The user whose permissions must be checked
     *
     * @return {@value Result#PASS} If the user has not exceeded the PIn reset
     * limit {@value Result#ERROR} otherwise.
     */
    @Override
    public Result reset(PINsafeUser userData) {
        if (checkResetTries(userData)) {
            return Result.PASS;
        }
        return Result.ERROR;
    }

    /**
     * Check before sending code.
     *
     * @param userData The user whose permissions must be checked
     *
     * @return {@value Result#PASS} If the user has not exceeded the PIn reset
     * limit {@value Result#ERROR} otherwise.
     */
    @Override
    public Result resetCode(PINsafeUser userData) {
        if (checkResetTries(userData)) {
            return Result.PASS;
        }
        return Result.ERROR;
    }
}
