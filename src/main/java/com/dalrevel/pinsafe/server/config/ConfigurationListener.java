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
    * @param errors the list to which errors found while reloading are added.
    * @param infoMessages the list to which information messages are added.
    */
   public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages);
}
