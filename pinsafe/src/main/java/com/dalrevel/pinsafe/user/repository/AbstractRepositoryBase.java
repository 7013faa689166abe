/*
 * Holds the user, PIN and password attribute names read from a configuration group, and offers a
 * single-attribute read built on getAttributes, which subclasses supply. configure must run before
 * the three getters, or they return null.
 */
package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;

import java.util.Map;

public abstract class AbstractRepositoryBase implements ReadOnlyRepository {
    private static final PINsafeLogger logger =
        PINsafeLogger
        .getLogger(AbstractRepositoryBase.class);

    /**
     * All three names start null and are set only by configure.
     */
    private String pinAttribute = null;
    private String pwdAttribute = null;
    private String userAttribute = null;

    public void configure(ConfigurationGroup group) {
        logger.debugEntering(group);

        userAttribute = group.getString("userattribute");
        pinAttribute = group.getString("pinattribute");
        pwdAttribute = group.getString("pwdattribute");
    }

    public String[] getAttribute(String userDN, String attributeName)
    throws RepositoryException {

        logger.debugEntering(userDN, attributeName);

        // Wraps the name in a one-element array and picks its values out of the returned map. A
        // null map, or a map without that key, gives null rather than an empty array.
        Map<String, String[]> attributes = getAttributes(userDN, new String[] { attributeName });

        String[] results = null;

        if (attributes != null && attributes.containsKey(attributeName)) {
            results = attributes.get(attributeName);
        }

        logger.debugLeaving(results);
        return results;
    }

    public String getPinAttribute() {
        logger.debugEntering();

        logger.debugLeaving(pinAttribute);
        return pinAttribute;
    }

    public String getPwdAttribute() {
        logger.debugEntering();

        logger.debugLeaving(pwdAttribute);
        return pwdAttribute;
    }

    public String getUserAttribute() {
        logger.debugEntering();

        logger.debugLeaving(userAttribute);
        return userAttribute;
    }
}
