/*
 * Gates account operations on userData.isLocked(), returning ERROR for a locked user and PASS
 * otherwise. The exceptions are reset and resetCode, which always pass so a locked user can still
 * go through a reset. registerConfiguration registers the lockout minutes setting in the policy
 * "general" group, with a default of 0 and a range of 0 to 9999.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

public class Locked extends AbstractPolicy {
    private static ConfigurationGroup group;

    public static void registerConfiguration() {
        group = policySection.registerGroup("general");
        group.registerLong("acctlockoutminutes", 0, 0, 9999);

    }

    @Override
    public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean checkPassword,
            String pin) {
        return locked(userData);
    }

    @Override
    public String getLastError() {
        return "AGENT_ERROR_USER_LOCKED";
    }

    /**
     * Shared check used by all the gated operations; lock state comes entirely from the user
     * object.
     */
    private Result locked(PINsafeUser userData) {
        if (userData.isLocked()) {
            return Result.ERROR;
        } else {
            return Result.PASS;
        }
    }

    @Override
    public Result login(PINsafeUser userData, AuthenticationChannel channel) {
        return locked(userData);
    }

    @Override
    public Result provisionCode(PINsafeUser userData) {
        return locked(userData);
    }

    /**
     * Always passes, so a locked user is not barred from resetting.
     */
    @Override
    public Result reset(PINsafeUser userData) {
        return Result.PASS;
    }

    @Override
    public Result resetCode(PINsafeUser userData) {
        return Result.PASS;
    }

    @Override
    public Result securityStrings(PINsafeUser userData) {
        return locked(userData);
    }

    @Override
    public Result sendSecurityString(PINsafeUser userData) {
        return locked(userData);
    }

    @Override
    public Result sessionStart(PINsafeUser userData) {
        return locked(userData);
    }

}
