package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.ConfigurationSection;

/**
 * A configurable object.
 */
public interface Configurable {

    /**
     * Register configuration for this Manager. The configuration will be
     * held retrieved by the Manager whenever it is needed.
     */
    void registerConfiguration();

    /**
     * Register configuration for this Manager. The configuration will be
     * held retrieved by the Manager whenever it is needed.
     *
     * @param name The name of the configuration to use
     */
    void registerConfiguration(String name);

    /**
     * Register configuration for this Manager in the given section.
     *
     * @param section The configuration section to register in
     * @param name The name of the configuration to use
     */
    void registerConfiguration(ConfigurationSection section, String name);

    /**
     * Is the object configured? This can be used to determine whether
     * all necessary configuration is in place.
     *
     * @return true iff the object is properly and fully configured
     */
    boolean isConfigured();
}
