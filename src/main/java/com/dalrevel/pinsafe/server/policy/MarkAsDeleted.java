/*
 * Denies actions to users whose DELETED policy flag is set. Each of the eight overridden actions
 * reads that one flag from the user and returns ERROR when it is set and PASS when it is not. No
 * state is kept between calls. getLastError always gives the same code, whichever check failed.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;

/**
 * implement policy supporting mark as deleted function
 */
public class MarkAsDeleted extends AbstractPolicy {
	/**
	 * Error code reported through getLastError whenever one of the checks below returns ERROR.
	 */
	public static final String AGENT_ERROR_USER_DELETED = "AGENT_ERROR_USER_DELETED";
	
	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#changePIN(com.dalrevel.pinsafe.server.user.PINsafeUser, boolean, com.dalrevel.pinsafe.server.agent.AuthenticationChannel, java.lang.String, boolean, java.lang.String) 
	 */
	@Override
	public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String password, boolean isRepositoryPassword, String pin) {
		// Only the DELETED flag decides here; the channel, password, PIN and pinless arguments are
		// ignored, so a deleted user cannot change a PIN by any route.
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastError() 
	 */
	@Override
	public String getLastError() {
		// Returns the constant on every call, even after a PASS, so callers should read it only
		// after an ERROR result.
		return AGENT_ERROR_USER_DELETED;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#login(com.dalrevel.pinsafe.server.user.PINsafeUser, com.dalrevel.pinsafe.server.agent.AuthenticationChannel) 
	 */
	@Override
	public Result login(PINsafeUser userData, AuthenticationChannel channel) {
		// Login is refused for a flagged user on any channel, since the channel argument is not
		// consulted.
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#provisionCode(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result provisionCode(PINsafeUser userData) {
		// Same test as login: a flagged user gets ERROR, any other user gets PASS.
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#reset(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result reset(PINsafeUser userData) {
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#resetCode(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result resetCode(PINsafeUser userData) {
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#securityStrings(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result securityStrings(PINsafeUser userData) {
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#sendSecurityString(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result sendSecurityString(PINsafeUser userData) {
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#sessionStart(com.dalrevel.pinsafe.server.user.PINsafeUser) 
	 */
	@Override
	public Result sessionStart(PINsafeUser userData) {
		// A flagged user cannot start a session; an unflagged user passes this policy.
		return (userData.getPolicyFlag(PolicyFlag.DELETED)) ? Result.ERROR : Result.PASS;
	}
}
