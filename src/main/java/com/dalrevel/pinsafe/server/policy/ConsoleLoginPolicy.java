/*
 * Exposes console login display flags from the consolelogin group of the policy section through
 * one lazily created shared instance. registerConfiguration must run before any getter, because
 * consoleGroup stays null until then.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

public final class ConsoleLoginPolicy
{
	private static ConsoleLoginPolicy instance = null;

	ConfigurationGroup consoleGroup;

	public static final ConsoleLoginPolicy getInstance()
	{
		if (instance == null)
			instance = new ConsoleLoginPolicy();
		
		return instance;
	}

	public boolean autoShowTuring()
	{
		return consoleGroup.getBoolean("autoturing");
	}

	public void registerConfiguration()
	{
		consoleGroup = ConfigurationStore.getSection("policy").
								registerGroup("consolelogin");
		// Defaults are: password shown, Turing check shown, automatic Turing off.
		consoleGroup.registerBoolean("showpassword", true);
		consoleGroup.registerBoolean("turing", true);
		consoleGroup.registerBoolean("autoturing", false);
	}

	public boolean showPassword()
	{
		return consoleGroup.getBoolean("showpassword");
	}
	
	public boolean showTuring()
	{
		return consoleGroup.getBoolean("turing");
	}
}
