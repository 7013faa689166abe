package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Prevent banned PINs.
 *
 * The banned PINs are taken from the bannedpins list of the bannedpin group.
 * A banned PIN can include the question mark character ('?') to act as a
 * wildcard for a single digit. E.g. 8??4 would cause any PIN from 8004 to
 * 8994 that ends in 4 to be banned.
 */
public class BannedPin extends AbstractPolicy
{
	public static final String AGENT_ERROR_BANNED_PIN = "AGENT_ERROR_BANNED_PIN";
	
	@Override
	public Result changePIN(PINsafeUser aUser, boolean aPinless,
		AuthenticationChannel aChannel, String aPassword, boolean aRepoPassword,
		String aNewPin)
	{
		// When aPinless is set, the new PIN is not checked against the banned list.
		if (aPinless)
			return Result.PASS;

		return BannedCredentialService.getInstance().bannedPin(aNewPin) ?
				Result.ERROR : Result.PASS;
	}

	@Override
	public String getLastError()
	{
		// This key is returned whatever the outcome of the last call.
		return AGENT_ERROR_BANNED_PIN;
	}
}
