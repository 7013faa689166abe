/*
 * Gives subclasses final enc and dec helpers that both pass their text to the same ConfigSecurity
 * object, which each instance creates lazily on first use and then keeps.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

public class ConfigBase
{
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ConfigBase.class);
  
  private ConfigSecurity configSecurity;

  protected final String dec(String strings)
  {
    LOGGER.debugEntering();
    // This check is shared with enc, so whichever of the two runs first creates the object.
    if (configSecurity == null)
      configSecurity = new ConfigSecurity();
    LOGGER.debugLeaving();
    return configSecurity.dec(strings);
  }
  
  protected final String enc(String strings)
  {
    LOGGER.debugEntering();
    if (configSecurity == null)
      configSecurity = new ConfigSecurity();
    LOGGER.debugLeaving();
    return configSecurity.enc(strings);
  }
}
