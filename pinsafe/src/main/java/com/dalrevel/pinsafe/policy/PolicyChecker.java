/*
 * Runs a fixed, ordered list of policies for one event at a time and folds their results into a
 * single outcome. Most check methods first clear the shared error and warning state, then call the
 * matching hook on each policy in list order, stop at the first ERROR and record that policy's
 * error key, and collect a warning key from each WARN met before it. getError and getWarnings
 * report on the most recent check, so they must be read before the next check on the same instance
 * replaces them.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.policy.Policy.Result;
import com.dalrevel.pinsafe.user.PINsafeUser;

import java.util.ArrayList;

/**
 * Policy checker implements the check on each of the configured policies.
 */
public class PolicyChecker {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PolicyChecker.class);
    /**
     * Order matters: the first policy returning ERROR ends the check and supplies the error key.
     */
    private ArrayList<Policy> policies;
    /**
     * Error key of the policy that stopped the last check, or empty when no policy failed.
     */
    private String _error;
    private ArrayList<String> _warnings;

    /**
     * Fills the static configuration groups the policies read, so it must run before any check;
     * PinExpiry, PinLength and PinComposition, for example, would otherwise read from an unset
     * group.
     */
    public static void registerConfiguration() {
        logger.debugEntering();
        com.dalrevel.pinsafe.policy.Locked.registerConfiguration();
        com.dalrevel.pinsafe.policy.Disabled.registerConfiguration();
        com.dalrevel.pinsafe.policy.Membership.registerConfiguration();
        com.dalrevel.pinsafe.policy.PinExpiry.registerConfiguration();
        com.dalrevel.pinsafe.policy.LoginTries.registerConfiguration();
        com.dalrevel.pinsafe.policy.ChangePinFirstLogin.registerConfiguration();
        com.dalrevel.pinsafe.policy.EnforcePassword.registerConfiguration();
        com.dalrevel.pinsafe.policy.PinLength.registerConfiguration();
        com.dalrevel.pinsafe.policy.ResetEnabled.registerConfiguration();
        com.dalrevel.pinsafe.policy.ResetTries.registerConfiguration();
        com.dalrevel.pinsafe.policy.Pinless.registerConfiguration();
        PinComposition.registerConfiguration();
        logger.debugLeaving();
    }

    /**
     * One instance of each policy class; the order here decides which error is reported. With a
     * non-empty PIN in one-time-code mode, PinLength, Pinless and PinComposition all return ERROR,
     * and PinLength's key is reported if no earlier policy failed. In a reset, PinExpiry runs
     * before ResetEnabled, so an expired PIN is locked even when self reset is disabled.
     */
    public PolicyChecker() {
        logger.debugEntering();
        policies = new ArrayList<Policy>();
        policies.add(new Locked());
        policies.add(new Disabled());
        policies.add(new Membership());
        policies.add(new PinExpiry());
        policies.add(new LoginTries());
        policies.add(new ChangePinFirstLogin());
        policies.add(new EnforcePassword());
        policies.add(new PinLength());
        policies.add(new ResetEnabled());
        policies.add(new ResetTries());
        policies.add(new Pinless());
        policies.add(new PinComposition());
        logger.debugLeaving();
    }

    /**
     * This method take a reference to the PIN that have been entered, checks to
     * see if all of the defined policies pass / fail.
     *
     */
    public Result checkChangePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN,
            String newPIN) {

        logger.debugEntering(user, channel, oldPIN, newPIN);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            // Example: PinExpiry returns WARN and PinLength then returns ERROR, so the result is
            // ERROR with AGENT_ERROR_PIN_SIZE, the warnings list still holds
            // AGENT_WARN_PIN_EXPIRY, and later policies are not asked.
            switch (policy.changePIN(user, useotc, channel, oldPIN, newPIN)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                // PASS leaves overall as it is, so an earlier WARN survives later passes.
                case PASS:
            }
            // Stopping here keeps _error set to the first failing policy's key.
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);
        return overall;

    }

    public Result checkLogin(PINsafeUser user, Auth.Channel channel) {

        logger.debugEntering(user);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            // PinExpiry's login hook may lock the account here when the PIN has expired, which
            // also makes this check fail.
            switch (policy.login(user, channel)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);
        return overall;

    }

    public Result checkReset(PINsafeUser user) {

        logger.debugEntering(user);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            // Same fold as checkChangePIN over the reset hook; ResetEnabled fails it unless self
            // reset is allowed.
            switch (policy.reset(user)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);

        return overall;

    }

    public Result checkResetCode(PINsafeUser user) {

        logger.debugEntering(user);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            // resetCode is judged by ResetEnabled and PinExpiry exactly as they judge reset.
            switch (policy.resetCode(user)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);

        return overall;

    }

    public Result checkSecurityStrings(PINsafeUser user) {

        logger.debugEntering(user);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            // None of the shown policies overrides securityStrings, so their part of this check
            // passes.
            switch (policy.securityStrings(user)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);

        return overall;

    }

    public Result checkSendSecurityString(PINsafeUser user) {

        logger.debugEntering(user);

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            switch (policy.sendSecurityString(user)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);

        return overall;

    }

    public Result checkSessionStart(PINsafeUser user) {

        logger.debugEntering(user);

        _error = "";
        _warnings = new ArrayList<String>();

        Result overall = Result.PASS;
        for (Policy policy : policies) {
            switch (policy.sessionStart(user)) {
                case ERROR:
                    overall = Result.ERROR;
                    _error = policy.getLastError();
                    break;
                case WARN:
                    overall = Result.WARN;
                    _warnings.add(policy.getLastWarning());
                    break;
                case PASS:
            }
            if (overall == Result.ERROR) break;
        }

        logger.debugLeaving(overall);

        return overall;

    }

    public String getError() {
        logger.debugEntering();
        logger.debugLeaving(_error);
        return _error;
    }

    /**
     * Returns the list itself rather than a copy, holding warning keys in the order the policies
     * returned WARN.
     */
    public ArrayList<String> getWarnings() {
        logger.debugEntering();
        logger.debugLeaving(_warnings);
        return _warnings;
    }

}
