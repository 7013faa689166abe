package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * This class implements the various tests that are required as part of PINless
 * user policy checking. The current tests are: - Has a PIN been entered for a
 * pinless user.
 */
public class Pinless extends Policy {

    public static final String AGENT_ERROR_PIN_NOT_ALLOWED = "AGENT_ERROR_PIN_NOT_ALLOWED";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Pinless.class);

    public static void registerConfiguration() {

        logger.debugEntering();

        // This registers otclength in the pin group (default 6, range 4..8), although the check
        // below does not read it.
        ConfigurationStore.getSection("policy").getGroup("pin").registerLong("otclength", 6L, 4L, 8L);

        logger.debugLeaving();

    }

    /**
     * Only a non-empty PIN sent with a one-time code fails; every other change passes.
     */
    public Result changePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN, String newPIN) {
        logger.debugEntering(user, channel, oldPIN, newPIN);
        Result result = Result.PASS;
        if (useotc && newPIN.length() > 0) {
            result = Result.ERROR;
        }
        logger.debugLeaving(result);
        return result;
    }

    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_PIN_NOT_ALLOWED);
        return AGENT_ERROR_PIN_NOT_ALLOWED;
    }

}
