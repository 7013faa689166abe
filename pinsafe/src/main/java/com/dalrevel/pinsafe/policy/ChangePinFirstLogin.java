/*
 * Decides at login whether a user who must change their PIN has done so, by comparing the user's
 * stored login timestamp with the unlock, PIN reset and PIN change timestamps. A user who still
 * owes a change gets WARN plus a PIN-change message. A user whose last login is newer than all
 * three events is locked and gets ERROR. registerConfiguration only registers two settings in the
 * policy pin group; login reads the user's own policy flag instead.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;

import java.util.Date;

public class ChangePinFirstLogin extends Policy {
	public static final String AGENT_ERROR_PIN_NOT_CHANGED = "AGENT_ERROR_PIN_NOT_CHANGED";
	public static final String AGENT_WARN_CHANGE_PIN = "AGENT_WARN_CHANGE_PIN";
	public static final PINsafeLogger logger = PINsafeLogger.getLogger(ChangePinFirstLogin.class);
	
	public static void registerConfiguration() {
		logger.debugEntering();
		
		ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").getGroup("pin");
		
		pinGroup.registerBoolean("changeaftercreate", false);
		pinGroup.registerBoolean("changeafterreset", false);
		logger.debugLeaving();
	}
	
	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_PIN_NOT_CHANGED);
		return AGENT_ERROR_PIN_NOT_CHANGED;
	}

	@Override
	public String getLastWarning() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_WARN_CHANGE_PIN);
		return AGENT_WARN_CHANGE_PIN;
	}
	
	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		Result result;
		
		// Users without the per-user flag, and PINLESS users, skip every timestamp check and pass.
		if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN) || 
			user.getGroups().contains(PINsafeUser.UserFunction.PINLESS)) 
		{
			result = Result.PASS;
		} else {
			Date lastLoginTime		= user.getTimestamp(PINsafeUser.TimestampType.LOGIN);
			Date lastUnlockedTime	= user.getTimestamp(PINsafeUser.TimestampType.UNLOCKED);
			Date lastPinResetTime 	= user.getTimestamp(PINsafeUser.TimestampType.PIN_RESET);
			Date lastPinChangedTime	= user.getTimestamp(PINsafeUser.TimestampType.CHANGEPIN);
			
			if (lastLoginTime == null) {
				// This is the first login
				MessageDispatcher.sendPinChangeRequired(user);
				result = Result.WARN;
			} else if (lastUnlockedTime != null && lastUnlockedTime.after(lastLoginTime)) {
				MessageDispatcher.sendPinChangeRequired(user);
				result = Result.WARN;
			} else if (lastPinResetTime != null && lastPinResetTime.after(lastLoginTime)) {
				MessageDispatcher.sendPinChangeRequired(user);
				result = Result.WARN;
			} else if (lastPinChangedTime != null && lastPinChangedTime.after(lastLoginTime)) {
				result = Result.PASS;
			} else {
				// Reached when the login timestamp is not older than any of the three events. For
				// example, a login at 10:00 with a reset at 09:00 and no later change means the
				// required change was skipped, so the account is locked.
				user.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, true);
				user.updateTimestamp(PINsafeUser.TimestampType.LOCKED);
				MessageDispatcher.sendAccountLocked(user);
				result = Result.ERROR;
				logger.warn("LOG_USER_LOCKED", user.getUsername(), 
							LanguageStore.getPhrase(AGENT_ERROR_PIN_NOT_CHANGED));
			}
		}
		
		logger.debugLeaving(result);
		return result;
	}
}
