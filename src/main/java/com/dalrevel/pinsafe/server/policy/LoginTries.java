/*
 * Enforces the maximum number of failed login attempts set in the policy "general" group. Each
 * gated operation compares the user's lock count with the limit. Once the limit is reached, it
 * locks the account and logs a warning before returning ERROR. registerConfiguration registers the
 * limit, with a default of 5 and a range of 0 to 127, along with related flags. getLoginTriesOK
 * can also fetch the group itself if registration has not set it.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

public class LoginTries extends AbstractPolicy {
    private final static PINsafeLogger LOGGER = PINsafeLogger.getLogger("com.dalrevel.pinsafe.policy");
    private static ConfigurationGroup policyGroup;

    public static void registerConfiguration() {
        policyGroup = policySection.registerGroup("general");
        policyGroup.registerLong("logintries", 5, 0, 127);
        policyGroup.registerBoolean("inclockonnostrings", true);
        // read by PINsafeUserImpl.lockAccount when the tries run out
        policySection.registerGroup("pin").registerBoolean("warnbutnotlocked", false);
    }

    @Override
    public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean checkPassword,
            String pin) {
        return checkLoginTries(userData) ? Result.PASS : Result.ERROR;
    }

    /**
     * Has a side effect: every failing check calls lockAccount and logs again, even when the
     * account is already locked.
     */
    private boolean checkLoginTries(PINsafeUser userData) {
        boolean result = getLoginTriesOK(userData);
        if (!result) {
            userData.lockAccount("AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED", false);
            LOGGER.warn("LOG_USER_LOCKED", userData.getUsername(), LanguageStore.getPhrase("AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED"));
        }
        return result;
    }

    @Override
    public String getLastError() {
        return "AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED";
    }

    public boolean getLoginTriesOK(PINsafeUser userData) {
        if (policyGroup == null) {
            // Fallback for when registerConfiguration has not assigned the field; it reads the
            // group rather than registering it.
            policyGroup = policySection.getGroup("general");
        }
        int loginTries = policyGroup.getLong("logintries").intValue();
        boolean result;
        // A limit of 0 means unlimited tries. Example: with the default limit of 5, a lock count
        // of 4 passes and a count of 5 fails.
        if (loginTries == 0 || userData.getLockCount() < loginTries) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public Result login(PINsafeUser userData, AuthenticationChannel channel) {
        return checkLoginTries(userData) ? Result.PASS : Result.ERROR;
    }

    @Override
    public Result securityStrings(PINsafeUser userData) {
        return checkLoginTries(userData) ? Result.PASS : Result.ERROR;
    }

    @Override
    public Result sendSecurityString(PINsafeUser userData) {
        return checkLoginTries(userData) ? Result.PASS : Result.ERROR;
    }

    @Override
    public Result sessionStart(PINsafeUser userData) {
        return checkLoginTries(userData) ? Result.PASS : Result.ERROR;
    }
}
