package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.Mode;

/**
 * Base class for the live mode.
 * 
 */
public abstract class LiveMode implements Mode
{
	/** Configuration group: live. */
	private ConfigurationGroup liveGroup;

	/**
	 * Register the configuration for the mode.
	 *
	 */
	public void registerConfiguration()
	{
		// Uses the "live" group of the mode section. Callers can pass another group name to the
		// overload.
		registerConfiguration("live");
	}

	/**
	 * Register the configuration for the mode.
	 * 
	 * @param groupName The name of the live mode configuration.
	 */
	public void registerConfiguration(String groupName)
	{
		// Only stores the group. No listener is added here.
		liveGroup = ConfigurationStore.getSection("mode").getGroup(groupName);
	}
}
