package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.ManagerImpl;
import com.dalrevel.pinsafe.user.Mode;

import java.util.Hashtable;

/**
 * Manager that is used to create the appropriate mode. Only one mode can be active at any one time.
 * 
 */
public class ModeManager extends ManagerImpl
{
    /**
     * Class used to hold the ID and implementation class of the modes.
     * 
     */
    private static class ModeData
    {
        /** The ID of the mode. */
        public String id;

        /** The class implementing the mode. */
        public String modeClass;

        /**
         * Create a new instance of ModeData.
         * 
         * @param id The ID of the mode.
         * @param modeClass The class implementing the mode.
         */
        public ModeData(String id, String modeClass)
        {
            this.id = id;
            this.modeClass = modeClass;
        }
    }

    /**
     * Used to log messages for this class.
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ModeManager.class);

    /**
     * Mode that is currently active.
     */
    private static Mode _mode;

    /**
     * ID of the mode that is currently active.
     */
    private static String _modeID;

    /** ModeManager instance. */
    private static ModeManager manager = null;

    /** ConfigurationChoice for the selected mode. */
    private static ConfigurationChoice modeChoice;

    /** Hashtable containing the modes that are currently loaded. */
    private static Hashtable<String, Mode> modeClasses;

    /** ConfigurationList for the modes. */
    private static ConfigurationList modeList;

    /**
     * @return Return the ModeManager instance.
     */
    public static ModeManager getInstance()
    {
        logger.debugEntering();
        if (manager == null)
        {
            manager = new ModeManager();
        }
        logger.debugLeaving(manager);
        return manager;
    }

    /**
     * Return the active mode.
     * 
     * @return The active mode.
     */
    public static Mode getMode()
    {
        logger.debugEntering();
        logger.debugLeaving(_mode);
        return _mode;
    }

    /**
     * Return the name of the active mode.
     * 
     * @return The ID of the active mode.
     */
    public static String getModeName()
    {
        logger.debugEntering();
        logger.debugLeaving(_modeID);
        return _modeID;
    }

    /** Configuration section: mode. */
    private ConfigurationSection modeSection;

    /**
     * Create a new instance of ModeManager.
     */
    private ModeManager()
    {
        logger.debugEntering();
        modeSection = ConfigurationStore.getSection("mode");
        ConfigurationGroup modeGroup = modeSection.getGroup("general");
        modeGroup.addListener(this);
        // Each list entry has an "id" and a "class", both defaulting to empty.
        modeChoice = modeGroup.getChoice("mode");
        modeList = modeGroup.getList("classes");
        modeList.registerString("id", "");
        modeList.registerString("class", "");
        // Instances are cached by class name and kept across reloads, so each class is
        // instantiated at most once.
        modeClasses = new Hashtable<String, Mode>();
        logger.debugLeaving();
    }

    /**
     * Load the available modes and open the selected mode, closing the previously active mode.
     * 
     * @param modeGroup The modes that could be loaded.
     */
    public synchronized void loadModes(ConfigurationGroup modeGroup)
    {
        logger.debugEntering();

        // Get the current mode
        String currentMode = modeChoice.getValue();

        // The current value is saved before the options are cleared, so it can be reselected once
        // the options are rebuilt.
        if (currentMode != null)
        {
            // Clear the available options
            modeChoice.clearOptions();
        }

        int length = modeList.length();

        Hashtable<String, ModeData> modes = new Hashtable<String, ModeData>(length);

        for (int i = 0; i < length; i++)
        {
            String modeID = modeList.getString(i, "id");

            // The first entry with a given ID wins. Later duplicates are logged and skipped.
            if (modes.containsKey(modeID))
            {
                logger.error("LOG_DUPLICATE_MODE_ID", modeID);
            }
            else
            {
                // Get the implementation class of the mode
                String mode = modeList.getString(i, "class");

                // Entries with a blank ID or class are skipped without logging.
                if ((modeID.length() > 0) && (mode.length() > 0))
                {
                    Mode modeClass;

                    // Two IDs naming the same class share one instance.
                    if (!modeClasses.containsKey(mode))
                    {
                        // The mode has not been instantiated previously

                        try
                        {
                            // Retrieve a class instance for the mode
                            modeClass = (Mode) Class.forName(mode).newInstance();
                            // Configuration is registered once, when the instance is first
                            // created. If loading fails, the error is logged and the ID is never
                            // offered as an option.
                            modeClass.registerConfiguration();
                            modeClasses.put(mode, modeClass);
                        }
                        catch (Exception e)
                        {
                            logger.error("LOG_MODE_LOAD_FAILED", mode, e);
                            continue;
                        }
                    }
                    // Register the option as being a valid choice
                    modeChoice.registerOption(modeID, true);

                    // Store the mode data
                    modes.put(modeID, new ModeData(modeID, mode));

                    // Hide the configuration section
                    modeSection.getGroup(elementName(modeID)).setHidden(true);
                }
            }
        }

        // Every loaded mode's group has been hidden above. Only the active mode's group is shown
        // again below.
        if (currentMode != null)
        {
            // Select the mode that was previously selected
            modeChoice.setValue(currentMode);
        }

        // Get the data for the current mode
        ModeData modeData = modes.get(modeChoice.getValue());
        Mode mode = (modeData == null) ? null : modeClasses.get(modeData.modeClass);

        if (mode != null)
        {
            try
            {
                // Only modes that listen for configuration get the reload before opening.
                if (mode instanceof ConfigurationListener)
                {
                    // Reload the mode configuration
                    mode.reloadConfiguration(modeGroup);
                }
                // Open the mode
                mode.open();
                // The previous mode is closed only after the new one has opened. If open throws, the
                // previous mode stays active.
                if ((_mode != null) && (_mode != mode))
                {
                    // Close the mode if it was open before
                    _mode.close();
                }

                // Set the current mode
                _modeID = modeData.id;
                _mode = mode;
            }
            catch (ModeException e)
            {
                logger.error("LOG_MODE_ENABLE_FAILED", e);
            }
        }
        // Resets the choice to the mode that is actually active, so after a failed open the
        // previous ID shows again.
        modeChoice.setValue(_modeID);

        // Show the configuration section
        modeSection.getGroup(elementName(_modeID)).setHidden(false);

        logger.debugLeaving();
    }

    /**
     * Any group change reloads every mode and reopens the selected one. Returns null.
     */
    public String reloadConfiguration(ConfigurationGroup group)
    {
        logger.debugEntering(group);

        // Load the modes
        loadModes(group);
        logger.debugLeaving();
        return null;
    }
}
