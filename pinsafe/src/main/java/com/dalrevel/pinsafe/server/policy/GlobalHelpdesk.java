package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

public class GlobalHelpdesk {

	private static ConfigurationGroup globalHelpdeskGroup;
	protected static ConfigurationSection policySection;

	/**
	 * Can this helpdesk operator administer XML? false=no
	 * 
	 * @return boolean
	 */
	public static boolean canAdministerXml() {
		return globalHelpdeskGroup.getBoolean("xmlhelpdeskflag");
	}

	/**
	 * Cannot reset the PIN of the user false=yes
	 * 
	 * @return boolean
	 */
	public static boolean cannotResetPin() {
		return !globalHelpdeskGroup.getBoolean("helpdeskreset");
	}

	/**
	 * Can the helpdesk operator view groups? true=yes
	 * 
	 * @return boolean
	 */
	public static boolean helpdeskCanViewGroups() {
		return globalHelpdeskGroup.getBoolean("helpdeskusergroups");
	}

	/**
	 * Can the helpdesk operator view logs? true=yes
	 * 
	 * @return boolean
	 */
	public static boolean helpdeskCanViewLogs() {
		return globalHelpdeskGroup.getBoolean("helpdesklogviewer");
	}

	/**
	 * Can the helpdesk operator view status? true=yes
	 * 
	 * @return boolean
	 */
	public static boolean helpdeskCanViewStatus() {
		return globalHelpdeskGroup.getBoolean("helpdeskstatus");
	}

	/**
	 * Is this a global helpdesk operator? true=yes
	 * 
	 * @return boolean
	 */
	public static boolean isGlobal() {
		return globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
	}

	/**
	 * Is this a local helpdesk operator? true=yes
	 * 
	 * @return boolean
	 */
	public static boolean isLocal() {
		return !globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
	}

	/**
	 * Register configuration groups and values.
	 */
	public static void registerConfiguration() {
		// Get the section we're registering with
		policySection = ConfigurationStore.getSection("policy");
		globalHelpdeskGroup = policySection.registerGroup("general");
		globalHelpdeskGroup.registerBoolean("globalhelpdeskflag", false);
		globalHelpdeskGroup.registerBoolean("helpdeskreset", true);
		globalHelpdeskGroup.registerBoolean("xmlhelpdeskflag", false);
		globalHelpdeskGroup.registerBoolean("helpdeskstatus", true);
		globalHelpdeskGroup.registerBoolean("helpdesklogviewer", true);
		globalHelpdeskGroup.registerBoolean("helpdeskusergroups", true);
	}
}
