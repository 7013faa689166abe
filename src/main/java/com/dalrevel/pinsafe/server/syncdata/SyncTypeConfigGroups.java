/*
 * Adds a "type_sync" choice to a fixed set of configuration groups in the repository and policy
 * sections. The choice offers every SyncTypes value and defaults to No. The single eager
 * instance's init must run once those sections exist in ConfigurationStore.
 */
package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

/**
 * Registers the configuration groups that can hold a sync type
 */
public class SyncTypeConfigGroups {

	private static final SyncTypeConfigGroups instance = new SyncTypeConfigGroups();

	public static SyncTypeConfigGroups getInstance() {
		return instance;
	}

	private SyncTypeConfigGroups() {
	}
	
	public void init(){
		//repository configuration
		ConfigurationSection configSection = ConfigurationStore.getSection("repository");
		// These repository groups get the choice too, but the state topic's checksum pass skips
		// groups named "groups" and "attributes".
		registerSyncType(configSection, "attributes");
		registerSyncType(configSection, "groups");
		//policy configuration
		ConfigurationSection policySection = ConfigurationStore.getSection("policy");
		registerSyncType(policySection, "general");
		registerSyncType(policySection, "pin");
		registerSyncType(policySection, "password");
		registerSyncType(policySection, "selfreset");
		registerSyncType(policySection, "helpdesk");
		registerSyncType(policySection, "consolelogin");
		registerSyncType(policySection, "mobileclient");
		registerSyncType(policySection, "reporting");
		registerSyncType(policySection, "bannedpin");
	}


	private void registerSyncType(ConfigurationSection configSection, String nameGroup){
		ConfigurationGroup group = configSection.registerGroup(nameGroup);
		ConfigurationChoice syncTypesChoice = group.getChoice("type_sync");
		// The options are the localized phrases from getTypes, so stored values match what
		// SyncTopic compares through getValue.
		syncTypesChoice.registerOptions(SyncTypes.getTypes());
		// With No as the default, a group is left out of checksums until it is set to Manual or
		// Automatic.
		syncTypesChoice.setDefault(SyncTypes.No.getValue());
	}
}
