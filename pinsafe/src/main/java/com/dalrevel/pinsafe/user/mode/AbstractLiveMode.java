package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.Mode;

/**
 * A base implementation for modes that configure a live configuration group.
 */
public abstract class AbstractLiveMode implements Mode {

    /**
     * Live modes use the "live" group by default.
     */
    public void registerConfiguration() {
        registerConfiguration("live");
    }

    public void registerConfiguration(String sectionID) {
        // This only looks up the group in the mode section and registers no listener.
        ConfigurationStore.getSection("mode")
                .getGroup(sectionID);
    }
}
