package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

/**
 * Slave mode. This mode has no repository.
 * 
 */
public class SlaveMode extends ModeImpl
{
    /** Used to log messages for this class. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SlaveMode.class);

    /** Configuration group: slave. */
    private ConfigurationGroup group;

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.mode.ModeImpl#hasRepository()
     */
    @Override
    public boolean hasRepository()
    {
        // Overrides ModeImpl's true, since this mode has no repository.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#registerConfiguration()
     */
    public void registerConfiguration()
    {
        registerConfiguration("slave");
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#registerConfiguration(java.lang.String)
     */
    public void registerConfiguration(String groupName)
    {
        logger.debugEntering();
        // The group comes from the mode section shared through ModeImpl, and this mode is added as
        // its listener.
        group = modeSection.getGroup(groupName);
        // Listen for configuration changes
        group.addListener(this);
        logger.debugLeaving();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.config.ConfigurationGroup)
     */
    public String reloadConfiguration(ConfigurationGroup group)
    {
        // Changes to the group are received but ignored, and null is returned.
        logger.debugEntering();
        logger.debugLeaving();
        return null;
    }
}
