/*
 * Reads a group's rights from the repository groups list in configuration and turns that entry's
 * boolean flags into a set of UserRight values, through a single instance created at class load.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

import java.util.EnumSet;
import java.util.Set;

/**
 * This class loads the rights of a group from the configuration
 */
public class GroupRightsService {
	private static final GroupRightsService instance = new GroupRightsService();

	private GroupRightsService() {
	}

	public static GroupRightsService getInstance() {
		return instance;
	}

	public Set<UserRight> getGroupRights(String groupName) {
		Set<UserRight> rights = EnumSet.noneOf(UserRight.class);

		// The list is fetched again on each call, so a configuration change shows up on the next
		// lookup.
		ConfigurationList confRights=ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		
		// Linear search by exact, case-sensitive name; if names repeat, the first matching entry
		// wins.
		int index=0;
		while(index<confRights.length() &&
				!confRights.getString(index, "name").equals(groupName)) {
			index++;
		}
		
		// An unknown group ends the loop at length() and returns the empty set. Example: flags
		// admin=true and token=true give {ADMIN, SWIVLET}.
		if (index < confRights.length()) {
			if (confRights.getBoolean(index, "admin") == true)
				rights.add(UserRight.ADMIN);
			
			if (confRights.getBoolean(index, "dual") == true)
				rights.add(UserRight.DUAL);
			
			if (confRights.getBoolean(index, "telephony") == true)
				rights.add(UserRight.TELEPHONY);
			
			if (confRights.getBoolean(index,"oath") == true)
				rights.add(UserRight.OATH);
			
			if (confRights.getBoolean(index, "helpdesk") == true)
				rights.add(UserRight.HELPDESK);
			
			if (confRights.getBoolean(index, "pinless") == true)
				rights.add(UserRight.PINLESS);
			
			if (confRights.getBoolean(index,"single") == true)
				rights.add(UserRight.SINGLE);
			
			if (confRights.getBoolean(index, "token") == true)
				rights.add(UserRight.SWIVLET);
		}

		return rights;
	}
}
