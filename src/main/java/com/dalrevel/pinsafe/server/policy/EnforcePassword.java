/*
 * Refuses a PIN change that comes with an empty password when the policy/password
 * "enforcepassword" setting is on; the setting defaults to off. registerConfiguration must run
 * before changePIN, because passwordGroup is assigned only there.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

public class EnforcePassword extends AbstractPolicy {
    public static final String AGENT_ERROR_PASSWORD_MANDATORY = "AGENT_ERROR_PASSWORD_MANDATORY";
    private static ConfigurationGroup passwordGroup;

    public static void registerConfiguration() {
        passwordGroup = policySection.registerGroup("password");
        passwordGroup.registerBoolean("enforcepassword", false);
    }

    @Override
    public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean checkPassword,
            String pin) {
        // Only an empty string fails. The password must be non-null since length() is called on
        // it, and the other arguments are not consulted.
        if (passwordGroup.getBoolean("enforcepassword") && password.length() <= 0) {
            return Result.ERROR;
        }
        return Result.PASS;
    }

    @Override
    public String getLastError() {
        return AGENT_ERROR_PASSWORD_MANDATORY;
    }

}
