/*
 * Supplies default policy hooks: each Result method logs its entry and exit and returns PASS, so a
 * subclass overrides only the checks it enforces. The shared "policy" configuration section is
 * loaded once, when the class initializes, before any hook can run.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

public abstract class AbstractPolicy implements PINsafePolicy {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(AbstractPolicy.class);

	/**
	 * Static and shared by all subclasses; the static block below assigns it, so it is set before
	 * any instance exists.
	 */
	protected static final ConfigurationSection policySection;

	static {
		policySection = ConfigurationStore.getSection("policy");
	}

	/**
	 * Registers no settings here; it only logs entry and exit.
	 */
	public static void registerConfiguration() {
		logger.debugEntering();

		logger.debugLeaving();
	}

	/**
	 * Accepts any PIN change, whatever resetCode, channel, password or pin hold.
	 */
	public PINsafePolicy.Result changePIN(PINsafeUser user, boolean resetCode, Auth.Channel channel, String password,
			String pin) {
		logger.debugEntering(user, channel, password, pin);

		logger.debugLeaving(Result.PASS);
		return Result.PASS;
	}

	/**
	 * Returns the same general error key every time, since nothing here records an error.
	 */
	public String getLastError() {
		logger.debugEntering();

		logger.debugLeaving("AGENT_ERROR_GENERAL");
		return "AGENT_ERROR_GENERAL";
	}

	/**
	 * An empty string means there is no warning.
	 */
	public String getLastWarning() {
		logger.debugEntering();

		logger.debugLeaving("");
		return "";
	}

	public PINsafePolicy.Result login(PINsafeUser user, Auth.Channel channel) {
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
