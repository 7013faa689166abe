/*
 * Blocks each covered action for a user whose LOCKED policy flag is set, returning ERROR then and
 * PASS otherwise. It only reads the flag; ChangePinFirstLogin and LoginTries set it and stamp the
 * LOCKED time, after which these checks refuse the user. getLastError always names the locked-user
 * phrase.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

public class Locked extends Policy {
	/*
	 * A package reference to the AGENT_ERROR_USER_LOCKED language phrase.
	 */
	public static final String AGENT_ERROR_USER_LOCKED = "AGENT_ERROR_USER_LOCKED";

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(Locked.class);
	
	/**
	 * PIN changes are refused while locked whether or not the user started them, so userInitiated,
	 * the channel and the PINs do not affect the result.
	 */
	@Override
	public Result changePIN(PINsafeUser user, boolean userInitiated, Auth.Channel channel, String oldPin, String newPin) {
		logger.debugEntering(user, channel, oldPin, newPin);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * One fixed key, because the only failure here is the flag.
	 */
	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_USER_LOCKED);
		return AGENT_ERROR_USER_LOCKED;
	}

	/**
	 * The channel argument is ignored; the flag alone decides.
	 */
	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}

		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Reset and reset-code requests also get ERROR while the flag is set; nothing in this class
	 * clears it.
	 */
	@Override
	public Result reset(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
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
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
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
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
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
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}

		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Session start follows the same rule, so a locked user cannot open a session on any channel.
	 */
	@Override
	public Result sessionStart(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getPolicyFlag(PINsafeUser.PolicyFlag.LOCKED)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}

		logger.debugLeaving(result);
		return result;
	}
}
