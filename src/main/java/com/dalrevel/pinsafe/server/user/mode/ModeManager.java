package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;
import com.dalrevel.pinsafe.server.user.Mode;

import java.util.Hashtable;
import java.util.List;

/**
 * The class <CODE>ModeManager</CODE> loads the classes which implement the
 * <CODE>Mode</CODE> interface and manages the operational modes of the
 * PINsafe server.
 * <p>
 * The mode classes are listed in configuration; the <b>Slave</b> and
 * <b>Synchronized</b> modes are always available. Only one mode can be active
 * at a time thus this class provides only one <i>active</i> instance at any
 * given time.</p>
 *
 * @see Mode
 * @see AbstractLiveMode
 * @see AbstractModeImpl
 * @see SynchronizedMode
 * @see SlaveMode
 */
public class ModeManager extends AbstractManagerImpl {

  /**
   * The holder class creates the singleton lazily and only once. getInstance may still return the
   * test manager instead.
   */
  private static class Holder {
    private static ModeManager instance = new ModeManager();
  }

  /**
   * <code>ModeData</code> encapsulates mode information.
   */
  private static class ModeData {
    /** The configuration list item index. */
    private final int index;
    /** The mode identifier. */
    private final String id;
    /** The mode class name. */
    private final String modeClass;

    /**
     * Construct the instance of this <CODE>ModeData</CODE> object.
     * 
     * @param index
     *            the configuration list index.
     * @param id
     *            the mode identifier.
     * @param modeClass
     *            the mode class name.
     */
    public ModeData(final int index, final String id, final String modeClass) {
      this.index = index;
      this.id = id;
      this.modeClass = modeClass;
    }
  }

  /** Used for logging */
  private static final PINsafeLogger logger = PINsafeLogger
      .getLogger(ModeManager.class);

  /** Default mode types, these are always available. */

  private static final String[][] DEFAULT_MODE_TYPES = {
      { "Slave", "SlaveMode" }, { "Synchronized", "SynchronizedMode" } };

  /**
   * Mode manager to use for unit tests. This is normally null.
   */
  private static ModeManager testModeManager = null;

  /**
   * Interface to the currently selected mode.
   */
  private Mode mode;

  /**
   * Current mode ID.
   */
  private String modeID;

  /**
   * Mode type choices.
   */
  private final ConfigurationChoice modeChoice;

  /**
   * Hashtable of Mode objects
   */
  private final Hashtable<String, Mode> modeClasses;

  /**
   * Each item holds a mode "id" and a fully qualified "class" name, and items are named by their
   * id.
   */
  private final ConfigurationList modeList;

  /**
   * {@code ConfigurationSection} to hold mode data.
   */
  private final ConfigurationSection modeSection;

  /**
   * Construct the instance of this <CODE>ModeManager</CODE> object.
   * 
   * @see ConfigurationStore
   * @see ConfigurationSection
   * @see ConfigurationGroup
   */
  private ModeManager() {
    modeSection = ConfigurationStore.getSection("mode");
    ConfigurationGroup configGroup = modeSection.registerGroup("general");

    configGroup.addListener(this);

    modeChoice = configGroup.getChoice("mode");
    modeList = configGroup.getList("classes");
    modeList.setNameItem("id");
    modeList.registerString("id", "");
    modeList.registerString("class", "");
    modeClasses = new Hashtable<String, Mode>();

    // Defaults are added only after the list fields are registered, because the entries they write
    // need those fields.
    configureModeTypes();
  }

  /**
   * Add a mode type into the mode list for each default mode type, see
   * {@link #DEFAULT_MODE_TYPES}. The entry will be read-only. Mode
   * types already in the mode list will be left alone.
   */
  private void configureModeTypes() {
    String modePath = getClass().getName();
    // This keeps the package prefix with its trailing dot, for example
    // "com.dalrevel.pinsafe.server.user.mode." plus "SlaveMode".
    modePath = modePath.substring(0, modePath.lastIndexOf('.') + 1);

    // The length is read once. Each default that is added is appended at repListLen, which is then
    // incremented so the next default goes after it.
    int repListLen = modeList.length();

    for (String[] typeInfo : DEFAULT_MODE_TYPES) {
      String typeName = typeInfo[0];
      String typeClass = modePath + typeInfo[1];

      boolean found = false;

      for (int idx = 0; idx < repListLen; idx++) {
        String oldClass = modeList.getString(idx, "class");

        // Matching is on class name, not id. An existing entry for a default class under another
        // id stops the default from being added.
        if (typeClass.equals(oldClass)) {
          found = true;

          break;
        }
      }

      if (!found) {
        modeList.setString(repListLen, "id", typeName);
        modeList.setStringReadOnly(repListLen, "id");
        modeList.setString(repListLen, "class", typeClass);
        modeList.setStringReadOnly(repListLen, "class");
        // Default entries are read-only, so users cannot edit or remove them.
        modeList.setReadOnly(repListLen);

        repListLen++;
      }
    }
  }

  /**
   * Get the current instance of this {@link ModeManager}.
   * 
   * @return a ModeManager object.
   */
  public static ModeManager getInstance() {
    // When a test manager is set, it replaces the singleton for every static accessor.
    return testModeManager == null ? Holder.instance
        : testModeManager;
  }

  /**
   * Obtain a reference to the currently active mode.
   * 
   * @return the <CODE>Mode</CODE> object referencing the currently active one.
   */
  public static Mode getMode() {
    return getInstance().getModeInstance();
  }

  /**
   * Obtain a name to the currently active mode.
   * 
   * @return the name of the currently active mode to which this
   *         {@link ModeManager} is bound.
   */
  public static String getModeName() {
    return getInstance().modeID;
  }

  /**
   * Set the test {@link ModeManager} instance for the JUnit test. This is
   * ignored except in unit tests.
   * 
   * @param modeMgr
   *            a mock {@link ModeManager} instance.
   */
  public static void setTestModeManager(final ModeManager modeMgr) {
    ModeManager.testModeManager = modeMgr;
  }

  /**
   * Obtain a reference to the currently active mode.
   * 
   * @return the <CODE>Mode</CODE> object referencing the currently active one.
   */
  public Mode getModeInstance() {
    return mode;
  }

  /**
   * Initialise all known modes and activate the selected one.
   * 
   * @param group
   *            configuration group.
   * @param errors
   *            {@link List} of errors generated during the load.
   * 
   * @see Mode
   * @see SynchronizedMode
   * @see SlaveMode
   */
  public synchronized void loadModes(final ConfigurationGroup group,
		  final List<String> errors) {
    // The current selection is remembered so it can be restored after the options are cleared and
    // registered again.
    String oldID = modeChoice.getValue();
    int oldIndex = -1;

    if (oldID != null) {
      modeChoice.clearOptions();
    }

    final int modeCount = modeList.length();
    Hashtable<String, ModeData> modeData = new Hashtable<String, ModeData>(modeCount);

    for (int i = 0; i < modeCount; i++) {
      String id = modeList.getString(i, "id");

      // With duplicate ids, the first entry wins. Later ones are reported and skipped.
      if (modeData.containsKey(id)) {
        logger.error("MODE_ID_ALREADY_EXISTS", id);
        errors.add(LanguageStore.getPhrase("MODE_ID_ALREADY_EXISTS", id));
      } else {
        final String modeClass = modeList.getString(i, "class");

        // Entries with an empty id or class are skipped without any message.
        if ((id.length() > 0) && (modeClass.length() > 0)) {
          // Instances are cached by class name. Two ids with the same class share one Mode object,
          // and registerConfiguration runs once per class.
          if (!modeClasses.containsKey(modeClass)) {
            Exception exception;

            try {
              Mode modeClassInstance = (Mode) Class.forName(modeClass).newInstance();
              modeClassInstance.registerConfiguration();
              modeClasses.put(modeClass, modeClassInstance);
              exception = null;
            } catch (InstantiationException x) {
              exception = x;
            } catch (IllegalAccessException x) {
              exception = x;
            } catch (ClassNotFoundException x) {
              exception = x;
            } catch (ClassCastException x) {
              exception = x;
            }

            if (exception != null) {
              logger.error("MODE_LOAD_FAILED", modeClass, exception);
              errors.add(LanguageStore.getPhrase("MODE_LOAD_FAILED", modeClass, exception));

              // A class that fails to load is left out of the options, so its id cannot be
              // selected.
              continue;
            }
          }

          modeChoice.registerOption(id, true);
          modeData.put(id, new ModeData(i, id, modeClass));

          // This records the list index of the mode that was active, so its entry can be collapsed
          // after a successful switch.
          if ((modeID != null) && modeID.equals(id)) {
            oldIndex = i;
          }

          // Every mode group starts hidden. Only the active mode's group is shown at the end.
          modeSection.registerGroup(elementName(id)).setHidden(true);
        }
      }
    }

    if (oldID != null) {
      modeChoice.setValue(oldID);
    }

    String selectedID = modeChoice.getValue();
    ModeData d = (selectedID == null) ? null : modeData.get(selectedID);

    if (d == null) {
      if (modeID != null) {
        modeChoice.setValue(modeID);
        modeSection.getGroup(elementName(modeID)).setHidden(false);
      }

      return;
    }

    Mode newMode = modeClasses.get(d.modeClass);

    try {
      // The new mode is reloaded and opened before the old one is closed. If open throws, the old
      // mode stays active and modeID is left unchanged.
      newMode.reloadConfiguration(group, errors, null);
      newMode.open();

      if ((mode != null) && (mode != newMode)) {
        mode.close();
      }

      if (oldIndex >= 0) {
        modeList.setExpanded(oldIndex, false);
      }

      modeID = d.id;
      mode = newMode;

      modeList.setExpanded(d.index, true);
    } catch (ModeException x) {
      logger.error("FAILED_TO_ENABLE_NEW_MODE", x);
      errors.add(LanguageStore.getPhrase("FAILED_TO_ENABLE_NEW_MODE", x));
    }

    // The choice is reset to the active id, so a switch that failed shows the mode still in use.
    modeChoice.setValue(modeID);
    modeSection.getGroup(elementName(modeID)).setHidden(false);
  }

  @Override
  public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors, final List<String> infoMessages) {
    loadModes(group, errors);
  }
}
