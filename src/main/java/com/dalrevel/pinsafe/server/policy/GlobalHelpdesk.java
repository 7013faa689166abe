/*
 * Holds three global helpdesk switches from the "policy"/"general" group and reads them through
 * static accessors. registerConfiguration must run first, because every accessor dereferences
 * globalHelpdeskGroup, which is null until then.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

public class GlobalHelpdesk {
    
    
    protected static ConfigurationSection policySection = null;
    private static ConfigurationGroup globalHelpdeskGroup = null;
    
    public static void registerConfiguration() {
	policySection = ConfigurationStore.getSection("policy");
	globalHelpdeskGroup = policySection.registerGroup("general");
	globalHelpdeskGroup.registerBoolean("globalhelpdeskflag", false);
	globalHelpdeskGroup.registerBoolean("helpdeskreset", true);
	globalHelpdeskGroup.registerBoolean("xmlhelpdeskflag", false);
    }
    
    /**
     * Inverts "helpdeskreset", whose default is true, so by default this returns false.
     */
    public static boolean cannotResetPin() {
	return ! globalHelpdeskGroup.getBoolean("helpdeskreset");
    }

    public static boolean isGlobal() {
	return globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
    }

    /**
     * Always the negation of isGlobal, since both read the same setting.
     */
    public static boolean isLocal() {
	return ! globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
    }

    public static boolean canAdministerXml() {
	return globalHelpdeskGroup.getBoolean("xmlhelpdeskflag");
    }
}
