package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigParameters;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.UserRight;

import java.util.Set;

/**
 * Setting that makes pinless users enter their PIN on the single channel all the same, so such
 * users keep a PIN.
 */
public class AlwaysUsePinForSingleChannel
{
	private static ConfigurationGroup pinGroup;

	public static void registerConfiguration()
	{
		pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");
		pinGroup.registerBoolean(ConfigParameters.B_IGNORE_PINLESS_FOR_SINGLE_CHANNEL, false);
	}

	/**
	 * @param rights the user's rights
	 * @return true unless the user is pinless and the single channel does not ask pinless users
	 *         for a PIN
	 */
	public static boolean userNeedsAPin(Set<UserRight> rights)
	{
		return !rights.contains(UserRight.PINLESS)
			|| pinGroup.getBoolean(ConfigParameters.B_IGNORE_PINLESS_FOR_SINGLE_CHANNEL);
	}
}
