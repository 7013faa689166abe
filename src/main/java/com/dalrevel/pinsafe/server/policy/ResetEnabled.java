package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Checks whether reset is enabled for user before generating security code or resetting users PIN.
 *
 */
public class ResetEnabled extends AbstractPolicy {

    public static final String AGENT_ERROR_RESET_DISABLED = "AGENT_ERROR_RESET_DISABLED";
    public static final String AGENT_WARN_RESET_SENT_AS_SECURITY_STRING = "AGENT_WARN_RESET_SENT_AS_SECURITY_STRING";

    /**
     * Shared by all instances and null until registerConfiguration runs, so reset and resetCode
     * fail with a NullPointerException if called before it.
     */
    private static ConfigurationGroup selfResetGroup = null;

    /**
     * Register the configuration used by this policy.
     */
    public static void registerConfiguration() {
        selfResetGroup = policySection.registerGroup("selfreset");
        // Both settings default to false, so self reset and codes are refused until they are
        // switched on.
        selfResetGroup.registerBoolean("user_reset_allowed", false);
        selfResetGroup.registerBoolean("resetasstring", false);
    }

    /**
     * Use to inform caller of problem.
     */
    @Override
    public String getLastError() {
        // Fixed label, returned whatever the outcome; it is meaningful only after an ERROR result.
        return AGENT_ERROR_RESET_DISABLED;
    }

    /**
     * use to inform caller of problem
     */
    @Override
    public String getLastWarning() {
        return AGENT_WARN_RESET_SENT_AS_SECURITY_STRING;
    }

    /**
     * Cheks anything in spec that stops self reset
     */
    @Override
    public Result reset(PINsafeUser userData) {
        Result result = Result.ERROR;
        if (selfResetGroup.getBoolean("user_reset_allowed")) {
            result = Result.PASS;
        }
        return result;
    }

    /**
     * check anything in spec that stops code reset or forces code to be sent
     * as a string not just 4 chars.
     */
    @Override
    public Result resetCode(PINsafeUser userData) {
        Result result = Result.ERROR;
        if (selfResetGroup.getBoolean("user_reset_allowed")) {
            // resetasstring is consulted only when reset is allowed; it turns PASS into WARN,
            // which getLastWarning describes.
            if (selfResetGroup.getBoolean("resetasstring")) {
                result = Result.WARN;
            } else {
                result = Result.PASS;
            }
        }
        return result;
    }
}
