/*
 * Rejects any non-empty new PIN for a pinless user and lets every other PIN change through,
 * reporting its own error key to the policy chain.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Pinless challenge response policy
 */

public class Pinless extends AbstractPolicy
{
	public static final String AGENT_ERROR_PIN_NOT_ALLOWED = "AGENT_ERROR_PIN_NOT_ALLOWED";

	public static void registerConfiguration()
	{
		// Registers otclength, 4 to 8 with default 6, in the pin group of the policy section
		// looked up from ConfigurationStore.
		ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");
		pinGroup.registerLong("otclength", 6L, 4L, 8L);
	}

	@Override
	public Result changePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String newPassword, boolean repositoryPassword,
			String newPIN)
	{
		Result result = Result.PASS;
		if(pinless)
		{
			if(newPIN.length() > 0)
			{
				// Can't change PIN to anything if pinless
				result = Result.ERROR; 
			}
		}
		return result;
	}

	@Override
	public String getLastError()
	{
		return AGENT_ERROR_PIN_NOT_ALLOWED;
	}
}
