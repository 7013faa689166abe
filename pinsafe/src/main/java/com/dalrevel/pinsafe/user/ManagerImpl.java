package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.config.ConfigurationListener;

/**
 * Base class for a user repository manager. A user repository manager supplies access to users.
 *
 */
public abstract class ManagerImpl implements ConfigurationListener {

	/**
	 * Converts a name to an element name: lower case, without spaces or dots.
	 *
	 * @param input the input
	 * @return the string
	 */
	protected static String elementName(String input) {
		// This lower-cases first, then strips every space and dot. For example, "Web User.Name"
		// becomes "webusername". A null input throws.
		return input.toLowerCase().replace(" ", "").replace(".", "");
	}
}
