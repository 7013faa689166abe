/*
 * Blocks every action for a user whose DELETED policy flag is set. The seven action checks each
 * read that flag and return ERROR when it is set, otherwise PASS, so this policy never yields
 * WARN. No state is kept between calls.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * Policy which rejects users that are marked as deleted.
 */
public class MarkAsDeleted extends AbstractPolicy {

	/**
	 * Language token reported for any failure from this policy, since the flag check is its only
	 * reason to fail.
	 */
	public static final String AGENT_ERROR_USER_DELETED = "AGENT_ERROR_USER_DELETED";

	@Override
	public Result changePIN(PINsafeUser user, boolean first, Auth.Channel channel, String oldPIN, String newPIN) {
		// The PIN values, first-time marker and channel play no part; only the flag decides.
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public String getLastError() {
		// Constant, so it holds even if no call has failed yet.
		return AGENT_ERROR_USER_DELETED;
	}

	@Override
	public Result login(PINsafeUser user, Auth.Channel channel) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public Result reset(PINsafeUser user) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public Result resetCode(PINsafeUser user) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public Result securityStrings(PINsafeUser user) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public Result sendSecurityString(PINsafeUser user) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

	@Override
	public Result sessionStart(PINsafeUser user) {
		return user.getPolicyFlag(PINsafeUser.PolicyFlag.DELETED) ? Result.ERROR : Result.PASS;
	}

}
