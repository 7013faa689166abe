/*
 * Rejects every user action it covers for a user whose DISABLED policy flag is set. Each override
 * (change PIN, login, reset, reset code, security strings, sending a security string, session
 * start) returns ERROR when the flag is true and PASS otherwise, and ignores the channel and PIN
 * arguments. getLastError supplies the phrase key to report.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

public class Disabled extends Policy {
	/*
	 * A package reference to the AGENT_ERROR_USER_DISABLED language phrase.
	 */
	public static final String AGENT_ERROR_USER_DISABLED = "AGENT_ERROR_USER_DISABLED";
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(Disabled.class);
	
	/**
	 * The channel and both PINs are only passed to the debug logger; the decision rests on the
	 * flag alone.
	 */
	@Override
	public Result changePIN(PINsafeUser user, boolean userInitiated, Auth.Channel channel, String oldPin, String newPin) {
		logger.debugEntering(user, channel, oldPin, newPin);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Returns the same key on every call, since this policy has only one way to fail.
	 */
	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_USER_DISABLED);
		return AGENT_ERROR_USER_DISABLED;
	}

	/**
	 * Login on any channel fails while the flag is set.
	 */
	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Reset and reset-code requests are refused too, so a disabled user cannot regain access
	 * through them.
	 */
	@Override
	public Result reset(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result resetCode(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result securityStrings(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result sendSecurityString(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Same flag test as the other actions, so a disabled user cannot open a session.
	 */
	@Override
	public Result sessionStart(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}
}
