/*
 * Checks that a new PIN's length lies between the configured minimum and 10 characters, or in
 * one-time-code mode that no PIN was supplied at all.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * This class implements the various tests that are required as part of PIN
 * length policy checking. The current tests are: - Does the PIN entry match PIN
 * Length.
 */
public class PinLength extends Policy {

    public static final String AGENT_ERROR_PIN_SIZE = "AGENT_ERROR_PIN_SIZE";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinLength.class);
    private static ConfigurationGroup pinGroup;

    public static void registerConfiguration() {

        logger.debugEntering();

        pinGroup = policySection.getGroup("pin");
        // pinsize defaults to 4 and may be set from 4 to 10, the same ceiling that changePIN
        // applies as a fixed upper bound.
        pinGroup.registerLong("pinsize", 4L, 4L, 10L);

        logger.debugLeaving();

    }

    public Result changePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN, String newPIN) {

        logger.debugEntering(user, channel, oldPIN, newPIN);

        Result result;

        // With pinsize 6, "12345" fails, "123456" passes and an 11-character PIN fails whatever
        // pinsize is; the length counts every character, not only digits.
        if (useotc) {
            if (newPIN.length() == 0) result = Result.PASS;
            else result = Result.ERROR;
        }
        else if (newPIN.length() < pinGroup.getLong("pinsize") || newPIN.length() > 10) result = Result.ERROR;
        else result = Result.PASS;

        logger.debugLeaving(result);

        return result;

    }

    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_PIN_SIZE);
        return AGENT_ERROR_PIN_SIZE;
    }

}
