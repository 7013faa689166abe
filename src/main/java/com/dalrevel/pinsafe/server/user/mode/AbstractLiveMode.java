package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.Mode;

/**
 * The class {@code AbstractLiveMode} provides convenience base class for all
 * classes which implement the {@code Mode} interface such that
 * {@code AbstractLiveMode} sub-type implementations implement live operation
 * modes of the PINsafe server.
 * 
 * @see Mode
 * @see ModeManager
 */
public abstract class AbstractLiveMode implements Mode {
  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#registerConfiguration()
   */
  @Override
  public void registerConfiguration() {
    // By default live modes register under the group "live" in the "mode" section.
    registerConfiguration("live");
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#registerConfiguration(java.lang.String)
   */
  @Override
  public void registerConfiguration(final String groupName) {
    // This only registers the group and attaches no listener, so changes to it are not delivered
    // to the mode.
    ConfigurationStore.getSection("mode").registerGroup(groupName);
  }
}
