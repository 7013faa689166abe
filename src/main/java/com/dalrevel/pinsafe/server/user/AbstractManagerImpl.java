package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.ConfigurationListener;

/**
 * Base implementation for all implementations of the Manager class
 */
public abstract class AbstractManagerImpl implements
        ConfigurationListener {

    /**
     * Convert a name to a string which can be used as an XML element name
     */
    protected static String elementName(final String name) {
        // Lower-cases and drops only spaces and dots, so "User Sync.Manager" becomes
        // "usersyncmanager"; other characters pass through unchanged, and a null name throws.
        return name.toLowerCase().replace(" ", "").replace(".", "");
    }

    // Hide constructor
    protected AbstractManagerImpl() {
    }
}
