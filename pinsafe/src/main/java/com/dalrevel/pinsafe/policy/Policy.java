/*
 * Base for every policy check: each hook returns PASS, so a subclass overrides only the events it
 * handles and passes the rest. PolicyChecker calls the hooks on each policy in turn, reading
 * getLastError after an ERROR and getLastWarning after a WARN. The static registerConfiguration
 * methods are hidden rather than overridden, so each one is called by its class name.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * This abstract class is the template used to implement each of the policy based
 * checks that need to be made by the policy checker.
 */
public abstract class Policy {
    
    /**
     * Outcome of one hook; PolicyChecker stops at the first ERROR and keeps WARN unless an error
     * follows.
     */
    public enum Result {
        ERROR,
        WARN,
        PASS
    }

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Policy.class);
    /**
     * Set when the class initialises; subclasses register their configuration groups under this
     * policy section.
     */
    protected static ConfigurationSection policySection = ConfigurationStore.getSection("policy");

    public static void registerConfiguration() {
        logger.debugEntering();
        logger.debugLeaving();
    }

    public Result changePIN(PINsafeUser user, boolean useotc, Auth.Channel channel, String oldPIN, String newPIN) {
        logger.debugEntering(user, channel, oldPIN, newPIN);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public String getLastError() {
        logger.debugEntering();
        logger.debugLeaving("AGENT_ERROR_GENERAL");
        return "AGENT_ERROR_GENERAL";
    }

    public String getLastWarning() {
        logger.debugEntering();
        // An empty warning key; a subclass that can return WARN overrides this.
        logger.debugLeaving("");
        return "";
    }

    public Result login(PINsafeUser user, Auth.Channel channel) {
        logger.debugEntering(user, channel);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public Result reset(PINsafeUser user) {
        logger.debugEntering(user);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public Result resetCode(PINsafeUser user) {
        logger.debugEntering(user);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public Result securityStrings(PINsafeUser user) {
        logger.debugEntering(user);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public Result sendSecurityString(PINsafeUser user) {
        logger.debugEntering(user);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

    public Result sessionStart(PINsafeUser user) {
        logger.debugEntering(user);
        logger.debugLeaving(Result.PASS);
        return Result.PASS;
    }

}
