package com.dalrevel.pinsafe.server.config;

import java.util.List;

/**
 * Interface for work to be done around the reload of a configuration group: setup is called
 * before the group's listeners reload it, teardown after the last of them.
 */
public interface ConfigurationWrapper
{
   /**
    * @param group the group which has been changed.
    * @param errors the list to which errors are added.
    */
   public void setup(ConfigurationGroup group, List<String> errors);

   /**
    * @param group the group which has been changed.
    * @param errors the list to which errors are added.
    */
   public void teardown(ConfigurationGroup group, List<String> errors);
}
