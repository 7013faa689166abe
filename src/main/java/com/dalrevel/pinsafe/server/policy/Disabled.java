/*
 * Gates account operations on the user's DISABLED policy flag. Every operation check below returns
 * ERROR while that flag is set and PASS otherwise, and reads nothing else from the user or the
 * arguments. getLastError returns the same error key whatever the last check returned, so it only
 * means something after an ERROR.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;

public class Disabled extends AbstractPolicy {
    public static final String AGENT_ERROR_USER_DISABLED = "AGENT_ERROR_USER_DISABLED";


    /**
     * The PIN, password, channel and pinless arguments are ignored, so a disabled user is refused
     * a PIN change whatever credentials are supplied.
     */
    @Override
    public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean checkPassword,
            String pin) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    /**
     * Returns a constant key rather than recorded state, so it does not depend on which check ran
     * before.
     */
    @Override
    public String getLastError() {
        return AGENT_ERROR_USER_DISABLED;
    }

    @Override
    public Result login(PINsafeUser userData, AuthenticationChannel channel) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result provisionCode(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result reset(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result resetCode(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result securityStrings(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result sendSecurityString(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

    @Override
    public Result sessionStart(PINsafeUser userData) {
        return userData.getPolicyFlag(PolicyFlag.DISABLED) ? Result.ERROR : Result.PASS;
    }

}
