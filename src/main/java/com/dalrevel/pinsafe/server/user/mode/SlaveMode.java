package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;

import java.util.List;

/**
 * The class {@code SlaveMode} implements the slave or cluster mode of the
 * PINsafe server. A slave does not have a backing repository of its own;
 * all user operations are carried out against the current database.
 *
 * @see Mode
 * @see AbstractModeImpl
 * @see SynchronizedMode
 */
public class SlaveMode extends AbstractModeImpl {
  /** Configuration group. */
  private ConfigurationGroup group;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dalrevel.pinsafe.server.user.AbstractModeImpl#hasRepository
   * ()
   */
  @Override
  public boolean hasRepository() {
    // A slave has no repository of its own; its user operations go to the current database.
    return false;
  }

  /**
   * Register group for configuration parameters relevant to this mode.
   */
  @Override
  public void registerConfiguration() {
    // Slaves register under the group "slave" in the shared mode section.
    registerConfiguration("slave");
  }

  /**
   * Register the mode group in the given section and listen for changes.
   * 
   * @param section
   *            parent configuration section.
   * @param groupName
   *            name of mode group.
   */
  @Override
  public void registerConfiguration(final ConfigurationSection section, final String groupName) {
    // The group is kept and listened to, but reloadConfiguration does nothing, so changes to it
    // have no effect.
    group = section.registerGroup(groupName);
    group.addListener(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dalrevel.pinsafe.server.user.Mode#registerConfiguration(
   * java.lang.String)
   */
  @Override
  public void registerConfiguration(final String groupName) {
    // Always the shared "mode" section from AbstractModeImpl.
    registerConfiguration(modeSection, groupName);
  }

  /**
   * Nothing needs doing here.
   */
  @Override
  public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors, final List<String> infoMessages) {
  }
}
