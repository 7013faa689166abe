/*
 * Accepts a new PIN only if its length is within the allowed range, or, for a pinless user, only
 * if it is empty.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Pin length policy.
 */

public class PinLength extends AbstractPolicy
{
	public final static String AGENT_ERROR_PIN_SIZE = "AGENT_ERROR_PIN_SIZE";

	private static ConfigurationGroup pinGroup;

	public static void registerConfiguration()
	{
		pinGroup = policySection.registerGroup("pin");
		// The configured minimum is itself limited to 4 through 10, default 4.
		pinGroup.registerLong("pinsize", 4L, 4L, 10L);
	}

	@Override
	public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String newPassword, boolean repositoryPassword, String newPIN)
	{
		// With pinsize 6, "12345" fails, "123456" passes and an 11-character PIN fails.
		Result result;
		
		// Minimum length is configurable, maximum length is fixed at 10
		if(pinless)
		{
			result = newPIN.length() == 0 ? Result.PASS : Result.ERROR; 
		}
		else if (newPIN.length() < pinGroup.getLong("pinsize") || newPIN.length() > 10)
		{
			result = Result.ERROR;
		}
		else
		{
			result = Result.PASS;
		}
		
		return result;
	}

	@Override
	public String getLastError()
	{
		return AGENT_ERROR_PIN_SIZE;
	}
}
