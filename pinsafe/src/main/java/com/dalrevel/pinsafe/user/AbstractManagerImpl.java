/*
 * Abstract base implementing ConfigurationListener that turns ids into element names.
 */
package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.config.ConfigurationListener;

public abstract class AbstractManagerImpl 
				implements ConfigurationListener {

	/**
	 * Lowercases, then removes spaces and dots: "User Store.v1" becomes "userstorev1".
	 */
	protected static String elementName(String id) {
		return id.toLowerCase().replace(" ", "").replace(".", "");
	}

	protected AbstractManagerImpl() {
	}
}
