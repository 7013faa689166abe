/*
 * Checks that a user belongs to the group matching the requested authentication channel, using the
 * set returned by getGroups. login and changePIN share checkMembership, which maps the SINGLE,
 * DUAL and TOKEN channels to the same-named group. securityStrings, sendSecurityString and
 * sessionStart each test a fixed group instead. registerConfiguration must run before
 * sessionStart, since it stores the dual-channel group whose ondemand option that method reads.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;

import java.util.Set;

public class Membership extends Policy {
	/*
	 * A package reference to the AGENT_ERROR_USER_NOT_IN_GROUP language phrase.
	 */
	public static final String AGENT_ERROR_USER_NOT_IN_GROUP = "AGENT_ERROR_USER_NOT_IN_GROUP";
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(Membership.class);
	private static ConfigurationGroup dualChannelGroup;
	
	public static void registerConfiguration() {
		logger.debugEntering();
		
		dualChannelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
		
		logger.debugLeaving();
	}

	@Override
	public Result changePIN(PINsafeUser user, boolean userInitiated, Auth.Channel channel, String oldPin, String newPin) {
		logger.debugEntering(user, channel, oldPin, newPin);
		Result result;
		
		if (checkMembership(user, channel)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
			
		logger.debugLeaving(result);
		return result;
	}
	
	private boolean checkMembership(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		boolean result;
		Set<PINsafeUser.UserFunction> userFunctions = user.getGroups();
		
		// Example: a user in SINGLE and DUAL passes on those channels but fails on TOKEN. Any
		// other channel value fails regardless of groups.
		if (channel == Auth.Channel.SINGLE) {
			result = userFunctions.contains(PINsafeUser.UserFunction.SINGLE);
		} else if (channel == Auth.Channel.DUAL) {
			result = userFunctions.contains(PINsafeUser.UserFunction.DUAL);
		} else if (channel == Auth.Channel.TOKEN) {
			result = userFunctions.contains(PINsafeUser.UserFunction.TOKEN);
		} else {
			result = false;
		}
							
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * One fixed key covers every failure, since all of them are a missing group.
	 */
	@Override
	public String getLastError() {
		logger.debugEntering();
		logger.debugLeaving(AGENT_ERROR_USER_NOT_IN_GROUP);
		return AGENT_ERROR_USER_NOT_IN_GROUP;
	}

	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		logger.debugEntering(user, channel);
		Result result;
		
		if (checkMembership(user, channel)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Security strings are allowed only for TOKEN members, whatever other groups the user has.
	 */
	@Override
	public Result securityStrings(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getGroups().contains(PINsafeUser.UserFunction.TOKEN)) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Sending a security string needs DUAL membership.
	 */
	@Override
	public Result sendSecurityString(PINsafeUser user) {
		logger.debugEntering(user);
		Result result;
		
		if (user.getGroups().contains(PINsafeUser.UserFunction.DUAL)) {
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
		
		Set<PINsafeUser.UserFunction> userFunctions = user.getGroups();
		Result result;
		
		// SINGLE members always pass, and a DUAL-only member passes only when ondemand is true.
		// For example, groups {DUAL} with ondemand false gives ERROR, and a TOKEN-only member
		// always fails.
		if (userFunctions.contains(PINsafeUser.UserFunction.SINGLE)) {
			result = Result.PASS;
		} else if (userFunctions.contains(PINsafeUser.UserFunction.DUAL) && dualChannelGroup.getBoolean("ondemand")) {
			result = Result.PASS;
		} else {
			result = Result.ERROR;
		}
		
		logger.debugLeaving(result);
		return result;
	}
}
