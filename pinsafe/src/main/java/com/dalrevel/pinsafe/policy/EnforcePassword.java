/*
 * Refuses PIN changes that come without an old PIN when the password group's enforcepassword
 * option is on, and passes them otherwise. registerConfiguration must run first, since it stores
 * the group that changePIN reads.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

public class EnforcePassword extends Policy {
	public static final String AGENT_ERROR_PASSWORD_MANDATORY = "AGENT_ERROR_PASSWORD_MANDATORY";
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(EnforcePassword.class);
	private static ConfigurationGroup passwordGroup;
	
	public static void registerConfiguration() {
		logger.debugEntering();
		
		passwordGroup = policySection.getGroup("password");
		passwordGroup.registerBoolean("enforcepassword", false);
		
		logger.debugLeaving();
	}

	@Override
	public Result changePIN(PINsafeUser user, boolean userInitiated, Auth.Channel channel, String oldPin, String newPin) {
		logger.debugEntering(user, channel, oldPin, newPin);
		Result result;
		
		// With the option off, the old PIN is never examined. With it on, oldPin must be non-null,
		// and an empty string gives ERROR.
		if (passwordGroup.getBoolean("enforcepassword") && (oldPin.length() <= 0)) {
			result = Result.ERROR;
		} else {
			result = Result.PASS;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_PASSWORD_MANDATORY);
		return AGENT_ERROR_PASSWORD_MANDATORY;
	}
}
