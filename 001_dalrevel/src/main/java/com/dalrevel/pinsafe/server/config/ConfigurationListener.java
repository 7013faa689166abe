package com.dalrevel.pinsafe.server.config;

import java.util.List;

/**
 * Interface for callback methods when the configuration is reloaded from file on disk.
 *
 */
public interface ConfigurationListener 
{
   /**
    * The method to be called when config is reloaded from file to force dependent operations.
    *
    * @param group the group which has been changed.
    * @param params the list of parameters in the group that have been changed.
    */
   public void reloadConfiguration(ConfigurationGroup group, List<String> params);
}
