package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;

/**
 * Abstract base class for repositories that should assist implementing
 * <code>ReadOnlyRepository</code>.
 */
public abstract class RepositoryBase implements ReadOnlyRepository {
    /** Class logger. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RepositoryBase.class);
	
    /** Name of the PIN attribute. */
	private String pinAttribute = null;
    /** Name of the password attribute. */
	private String pwdAttribute = null;
    /** Name of the user attribute. */
	private String userAttribute = null;
	
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.user.ReadOnlyRepository#configure(com.dalrevel.pinsafe.config.ConfigurationGroup)
	 */
	/** {@inheritDoc} */
	public void configure(ConfigurationGroup config) {
        logger.debugEntering(config);
		// All three names are read again on every call, so a later configure replaces every
		// earlier value, including with whatever getString gives for a missing key.
		userAttribute = config.getString("userattribute");
		pinAttribute = config.getString("pinattribute");
		pwdAttribute = config.getString("pwdattribute");
	}
	
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.user.ReadOnlyRepository#getPinAttribute()
	 */
	/** {@inheritDoc} */
	public String getPinAttribute() {
        // These getters return the values from the most recent configure call, and null if
        // configure has not run yet.
        logger.debugEntering();
        logger.debugLeaving(pinAttribute);
		return pinAttribute;
	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.user.ReadOnlyRepository#getPwdAttribute()
	 */
	/** {@inheritDoc} */
	public String getPwdAttribute() {
        logger.debugEntering();
        logger.debugLeaving(pwdAttribute);
		return pwdAttribute;
	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.user.ReadOnlyRepository#getUserAttribute()
	 */
	/** {@inheritDoc} */
	public String getUserAttribute() {
        logger.debugEntering();
        logger.debugLeaving(userAttribute);
        return userAttribute;
	}

}
