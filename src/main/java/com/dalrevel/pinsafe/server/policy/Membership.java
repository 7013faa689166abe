/*
 * Lets a user act only when their rights match the channel or action. login and changePIN map the
 * channel to one required UserRight through checkMembership. securityStrings and
 * sendSecurityString each check one fixed right. sessionStart accepts SINGLE rights, or DUAL
 * rights when the "ondemand" setting in the server "dualchannel" group is true. That group is set
 * in the static registerConfiguration, which must run before sessionStart handles a user who has
 * DUAL but not SINGLE.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;

import java.util.Set;

/**
 * implements a policy for group membership
 */
public class Membership extends AbstractPolicy {
	/**
	 * Error code returned by getLastError after any failed membership check.
	 */
	public static final String AGENT_ERROR_USER_NOT_IN_GROUP = "AGENT_ERROR_USER_NOT_IN_GROUP"; 
	
	/**
	 * Null until registerConfiguration runs; sessionStart reads it only for users who have DUAL
	 * but lack SINGLE.
	 */
	private static ConfigurationGroup dualChannelGroup;

	/**
	 * Register parameters used by policy
	 */
	public static void registerConfiguration() {
		// Registers the group under the server section; it reads "ondemand" from this group but
		// does not register that key here.
		dualChannelGroup = ConfigurationStore.getSection("server").registerGroup("dualchannel");
	}
	
	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#changePIN(com.dalrevel.pinsafe.server.user.PINsafeUser, boolean, com.dalrevel.pinsafe.server.agent.AuthenticationChannel, java.lang.String, boolean, java.lang.String) 
	 */
	@Override
	public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean isRepositoryPassword, String pin) {
		// The PIN change is allowed only if the user holds the right the channel requires, with
		// the same mapping as login.
		return (checkMembership(userData, channel)) ? Result.PASS : Result.ERROR;
	}

	/**
	 * Check if use is a member of the correct group for the requested channel
	 * @param userData user attempting action
	 * @param channel channel being used
	 * @return true if membership is ok
	 */
	private boolean checkMembership(PINsafeUser userData, AuthenticationChannel channel) {
		// Maps the channel to its required right, for example ONETOUCH needs TELEPHONY and TOKEN
		// needs SWIVLET.
		Set<UserRight> rights = userData.getRights();
		
		if (channel == AuthenticationChannel.SINGLE) {
			return rights.contains(UserRight.SINGLE);
		} else if (channel == AuthenticationChannel.DUAL) {
			return rights.contains(UserRight.DUAL);
		} else if (channel == AuthenticationChannel.ONETOUCH) {
			return rights.contains(UserRight.TELEPHONY);
		} else if (channel == AuthenticationChannel.TOKEN) {
			return rights.contains(UserRight.SWIVLET);
		} else if (channel == AuthenticationChannel.OATH) {
			return rights.contains(UserRight.OATH);
		} else if (channel == AuthenticationChannel.CLAIM) {
			// CLAIM passes for any user, whatever rights they hold.
			return true;
		}
		
		// Any other channel value, including null (every == test fails), is refused.
		return false;
	}
	
	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastError() 
	 */
	@Override
	public String getLastError() {
		// Returns the same code whichever check failed.
		return AGENT_ERROR_USER_NOT_IN_GROUP;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#login(com.dalrevel.pinsafe.server.user.PINsafeUser, com.dalrevel.pinsafe.server.agent.AuthenticationChannel) 
	 */
	@Override
	public Result login(PINsafeUser userData, AuthenticationChannel channel) {
		return (checkMembership(userData, channel)) ? Result.PASS : Result.ERROR;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#securityStrings(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result securityStrings(PINsafeUser userData) {
		// Needs SWIVLET, the same right the TOKEN channel needs; no channel is involved.
		return (userData.getRights().contains(UserRight.SWIVLET)) ? Result.PASS : Result.ERROR;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#sendSecurityString(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result sendSecurityString(PINsafeUser userData) {
		// Needs DUAL, the same right the DUAL channel needs.
		return (userData.getRights().contains(UserRight.DUAL)) ? Result.PASS : Result.ERROR;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#sessionStart(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result sessionStart(PINsafeUser userData) {
		Set<UserRight> rights = userData.getRights();
		
		// SINGLE passes at once, so the dual-channel setting is never read for these users.
		if (rights.contains(UserRight.SINGLE)) {
			return Result.PASS;
		} else if (rights.contains(UserRight.DUAL) && dualChannelGroup.getBoolean("ondemand")) {
			return Result.PASS;
		}

		return Result.ERROR;
	}
}
