/*
 * Blocks user self reset of a PIN or reset code unless the selfreset configuration allows it;
 * every other policy hook is inherited from Policy and passes.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * This class implements the various tests that are required as part of reset
 * enabled checking. The current tests are: - Has user self reset been allowed
 * in the configuration.
 */
public class ResetEnabled extends Policy {

    public static final String AGENT_ERROR_RESET_DISABLED = "AGENT_ERROR_RESET_DISABLED";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ResetEnabled.class);
    private static ConfigurationGroup selfResetGroup;

    public static void registerConfiguration() {

        logger.debugEntering();

        selfResetGroup = policySection.getGroup("selfreset");
        // Defaults to false, so self reset fails until the setting is turned on.
        selfResetGroup.registerBoolean("user_reset_allowed", false);

        logger.debugLeaving();

    }

    /**
     * The key PolicyChecker records when reset or resetCode fails here.
     */
    @Override
    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_RESET_DISABLED);
        return AGENT_ERROR_RESET_DISABLED;

    }

    @Override
    public Result reset(PINsafeUser user) {

        logger.debugEntering(user);

        Result result;

        // The setting is read on each call rather than held in a field of this class.
        if (selfResetGroup.getBoolean("user_reset_allowed")) result = Result.PASS;
        else result = Result.ERROR;

        logger.debugLeaving(result);

        return result;

    }

    @Override
    public Result resetCode(PINsafeUser user) {

        logger.debugEntering(user);

        Result result;

        // Same rule as reset, so both reset paths are open or closed together.
        if (selfResetGroup.getBoolean("user_reset_allowed")) result = Result.PASS;
        else result = Result.ERROR;

        logger.debugLeaving(result);

        return result;

    }

}
