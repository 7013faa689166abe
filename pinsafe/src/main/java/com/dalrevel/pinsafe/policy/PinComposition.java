/*
 * Checks a proposed new PIN against the composition rules in the policy/pin configuration group:
 * how many digits repeat and, optionally, whether the PIN forms a sequence. registerConfiguration
 * must run first, because it fills the static group that changePIN reads. In one-time-code mode
 * the only test is that no PIN was supplied.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Utility;

/**
 * This class implements the various tests that are required as part of PIN
 * compisition policy checking. The current tests are: - Maximum number of
 * repeated digits (set in configuration). - Sequential patterns (unless
 * allowed in configuration).
 */
public class PinComposition extends Policy {

    public static final String AGENT_ERROR_PIN_COMPOSITION = "AGENT_ERROR_PIN_COMPOSITION";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinComposition.class);
    /**
     * Assigned only by registerConfiguration; changePIN reads maxrepeats and patternsok from it.
     */
    private static ConfigurationGroup group;

    public static void registerConfiguration() {

        logger.debugEntering();
        group = ConfigurationStore.getSection("policy").getGroup("pin");
        // maxrepeats defaults to 0 and is bounded 0 to 10, so by default any repeated digit fails.
        group.registerLong("maxrepeats", 0L, 0L, 10L);
        group.registerBoolean("patternsok", true);

        logger.debugLeaving();

    }

    public Result changePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN, String newPIN) {
        logger.debugEntering(user, channel, oldPIN, newPIN);
        Result result;
        int repeats = 0;
        // Occurrence count for each decimal digit, indexed by the digit's value.
        int[] reps = new int[10];
        if (useotc) {
            if (newPIN.length() > 0) {
                result = Result.ERROR;
            }
            else {
                result = Result.PASS;
            }
        }
        else {
            for (char c : newPIN.toCharArray()) {
                if (Character.isDigit(c)) {
                    // Counts each occurrence of a digit after its first; for "1121" digit 1 adds 2
                    // and digit 2 adds 0, so repeats is 2, which fails when maxrepeats is 0 or 1.
                    // Non-digit characters are skipped.
                    if (reps[Character.digit(c, 10)]++ > 0) {
                        repeats++;
                    }
                }
            }
            if (repeats > group.getLong("maxrepeats").intValue()) {
                result = Result.ERROR;
            }
            else {
                result = Result.PASS;
            }
            // Runs even after a repeats failure, so it can only turn PASS into ERROR, never the
            // reverse.
            if (!group.getBoolean("patternsok") && Utility.isSequence(newPIN)) {
                result = Result.ERROR;
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving(AGENT_ERROR_PIN_COMPOSITION);
        return AGENT_ERROR_PIN_COMPOSITION;
    }

}
