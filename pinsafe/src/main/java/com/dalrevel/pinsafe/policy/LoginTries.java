/*
 * Enforces a limit on the user's lock count across login, PIN change, security-string and
 * session-start checks. All of these route through checkLoginTries and map true to PASS and false
 * to ERROR. When the limit is reached and self-reset is not allowed, the check also locks the
 * account, stamps the lock time and sends a locked message. registerConfiguration must run before
 * any check, because it fills both static groups.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;

public class LoginTries extends Policy {
	/*
	 * A package reference to the AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED language phrase.
	 */
	public static final String AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED = "AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED";
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(LoginTries.class);
	private static ConfigurationGroup policyGroup;
	private static ConfigurationGroup selfResetGroup;
	
	public static void registerConfiguration() {
		logger.debugEntering();
		
		policyGroup = policySection.getGroup("general");
		// Default is 5 tries, with an allowed range of 0 to 127; 0 turns the limit off.
		policyGroup.registerLong("logintries", 5L, 0L, 127L);
		
		// Only looked up here; user_reset_allowed is read from it later.
		selfResetGroup = policySection.getGroup("selfreset");
		
		logger.debugLeaving();
	}

	/**
	 * checkLoginTries may lock the account as a side effect, so a failing PIN change can also lock
	 * it.
	 */
	@Override
	public Result changePIN(PINsafeUser user, boolean userInitiated, Auth.Channel channel, String oldPin, String newPin) {
		logger.debugEntering(user, channel, oldPin, newPin);
		Result result;
		
		if (checkLoginTries(user)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
			
		logger.debugLeaving(result);
		return result;
	}
	
	private boolean checkLoginTries(PINsafeUser user) {
		logger.debugEntering(user);
		boolean result;
		int loginTries = policyGroup.getLong("logintries").intValue();
		
		// Example: with logintries 5, a lock count of 4 passes and 5 fails. With logintries 0,
		// every count passes.
		if (loginTries == 0 || user.getLockCount() < loginTries) {
			result = true;
		} else {
			result = false;
			
			// With self-reset allowed, the call still fails but leaves the account unlocked.
			// Otherwise the account is locked and a message is sent.
			if (!selfResetGroup.getBoolean("user_reset_allowed")) {
				user.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, true);
				user.updateTimestamp(PINsafeUser.TimestampType.LOCKED);
				MessageDispatcher.sendAccountLocked(user);
				logger.warn("LOG_USER_LOCKED", user.getUsername(), 
							LanguageStore.getPhrase(AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED));
			}
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Returns the tries-exceeded key whether or not checkLoginTries locked the account.
	 */
	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED);
		return AGENT_ERROR_USER_LOGIN_TRIES_EXCEEDED;
	}

	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		Result result;
		
		if (checkLoginTries(user)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result securityStrings(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (checkLoginTries(user)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result sendSecurityString(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (checkLoginTries(user)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Result sessionStart(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (checkLoginTries(user)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}
}
