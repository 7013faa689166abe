/*
 * Keeps the registry of configured third-party checkers keyed by ID, and rebuilds it from the
 * server thirdparty list whenever that group or the repository groups change. The private
 * constructor, run once through getInstance, registers the listener, defines the list columns and
 * creates the static maps, so the static getters need getInstance to have run first.
 * loadThirdParties rebuilds the ID map under the write lock and creates each class by name once,
 * reusing it afterwards. The getters read under the read lock.
 */
package com.dalrevel.pinsafe.thirdParty;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ThirdPartyManager implements ConfigurationListener
{
  private static final PINsafeLogger                                          logger     = PINsafeLogger
                                                                                             .getLogger(ThirdPartyManager.class);
  private static ThirdPartyManager                                            manager    = null;

  /**
   * Guards thirdParties during a reload so readers never see a partly rebuilt map;
   * thirdPartyClasses is read under the same lock.
   */
  private static final ReentrantReadWriteLock                                 rwl        = new ReentrantReadWriteLock();
  /**
   * Maps third-party ID to its entry; it is cleared and refilled on each load.
   */
  private static ConcurrentHashMap<String, ThirdPartyData>                    thirdParties;
  /**
   * Maps class name to its single instance; it is never cleared, so reloads reuse earlier
   * instances and IDs naming the same class share one object.
   */
  private static Hashtable<String, PinsafeThirdParty>                         thirdPartyClasses;

  private static ConfigurationList                                            thirdPartyList;

  /**
   * One loaded list row: its ID, the repository group it serves and the shared instance.
   */
  private static class ThirdPartyData
  {
    public String           ID;
    public String           group;
    public PinsafeThirdParty thirdParty;
  }

  /**
   * Get the single instance.
   * 
   * @return the instance.
   */
  public static ThirdPartyManager getInstance()
  {
    logger.debugEntering();

    if (manager == null)
    {
      manager = new ThirdPartyManager();
    }

    logger.debugLeaving(manager);

    return manager;
  }

  /**
   * Get the third party implementation values.
   * 
   * @return a map of the third parties.
   */
  public static Hashtable<String, PinsafeThirdParty> getThirdParties()
  {
    logger.debugEntering();

    Hashtable<String, PinsafeThirdParty> result;

    rwl.readLock().lock();
    try
    {
      // A fresh map is filled under the read lock, so callers can iterate it after the lock is
      // released even while a reload runs.
      result = new Hashtable<String, PinsafeThirdParty>(thirdParties.size());
      for (String thirdPartyID : thirdParties.keySet())
      {
        result.put(thirdPartyID, thirdParties.get(thirdPartyID).thirdParty);
      }
    } finally
    {
      rwl.readLock().unlock();
    }

    logger.debugLeaving(result);

    return result;
  }

  public static PinsafeThirdParty getThirdParty(String thirdPartyID)
  {
    logger.debugEntering(thirdPartyID);

    PinsafeThirdParty result = null;

    rwl.readLock().lock();
    try
    {
      if (thirdParties.containsKey(thirdPartyID))
      {
        result = thirdParties.get(thirdPartyID).thirdParty;
      }
    } finally
    {
      rwl.readLock().unlock();
    }

    logger.debugLeaving(result);

    return result;
  }

  public static PinsafeThirdParty getThirdPartyClass(String className)
  {
    logger.debugEntering(className);

    PinsafeThirdParty result = null;

    rwl.readLock().lock();
    try
    {
      result = thirdPartyClasses.get(className);
    } finally
    {
      rwl.readLock().unlock();
    }

    logger.debugLeaving(result);

    return result;
  }

  public static String getThirdPartyGroup(String thirdPartyID)
  {
    logger.debugEntering(thirdPartyID);

    String group = null;

    rwl.readLock().lock();
    try
    {
      if (thirdParties.containsKey(thirdPartyID))
      {
        group = thirdParties.get(thirdPartyID).group;
        // A group stored as "-" is returned as an empty string; an unknown ID gives null.
        if ("-".equals(group))
          group = "";
      }
    } finally
    {
      rwl.readLock().unlock();
    }

    logger.debugLeaving(group);

    return group;
  }

  public static HashSet<String> getThirdPartyGroups()
  {
    logger.debugEntering();
    HashSet<String> result = null;

    rwl.readLock().lock();
    try
    {
      result = new HashSet<String>(thirdParties.size());
      for (ThirdPartyData thirdPartyData : thirdParties.values())
      {
        // Groups are added as stored, so "-" is not converted here as it is in getThirdPartyGroup.
        result.add(thirdPartyData.group);
      }
    } finally
    {
      rwl.readLock().unlock();
    }

    logger.debugLeaving(result);
    return result;
  }

  private ThirdPartyManager()
  {
    logger.debugEntering();

    // Register for configuration events
    ConfigurationGroup configurationGroup = ConfigurationStore.getSection("server").getGroup(
        "thirdparty");
    configurationGroup.addListener(this);
    ConfigurationStore.getSection("repository").getGroup("groups").addListener(this);

    int initialSize;

    // get list of third party configuration classes
    thirdPartyList = configurationGroup.getList("classes");
    thirdPartyList.registerString("id", "");
    thirdPartyList.registerString("class", "");
    // The group choice starts with no options; loadThirdParties fills them from the repository
    // groups on each load.
    thirdPartyList.registerChoice("group", new String[0]);
    thirdPartyList.registerString("license", "");

    initialSize = thirdPartyList.length();
    // Sized from the current list length; concurrency level 1, with writes made only under the
    // write lock.
    thirdParties = new ConcurrentHashMap<String, ThirdPartyData>(initialSize, 0.75f, 1);
    thirdPartyClasses = new Hashtable<String, PinsafeThirdParty>(initialSize);

    logger.debugLeaving();
  }

  public void loadThirdParties()
  {
    logger.debugEntering();

    rwl.writeLock().lock();
    try
    {
      // clear out existing third parties
      thirdParties.clear();

      // register the new groups options with the list
      Map<String, String> groups = RepositoryManager.getRepositoryGroupsForDisplay(false);
      // The base choice gets the current repository groups, and each row's choice gets the same
      // options inside the loop.
      thirdPartyList.getBaseChoice("group").registerOptions(groups);

      // Groups assigned so far in this load, used only to log a repeated group.
      HashSet<String> groupsSet = new HashSet<String>();

      // parse information
      String id, className, group, license;
      PinsafeThirdParty thirdParty;
      for (int list = 0; list < thirdPartyList.length(); list++)
      {
        id = thirdPartyList.getString(list, "id");
        className = thirdPartyList.getString(list, "class");
        group = thirdPartyList.getSelectedChoice(list, "group");
        license = thirdPartyList.getString(list, "license");

        thirdPartyList.getChoice(list, "group").registerOptions(groups);

        // check if ID has already been allocated
        if (thirdParties.containsKey(id))
        {
          // A repeated ID is logged but not skipped; a later valid row replaces the earlier entry.
          logger.error("LOG_DUPLICATE_THIRDPARTY_ID", id);
        }

        // check if group has already been allocated
        if (groupsSet.contains(group))
        {
          // A repeated group is only logged, and both rows are kept.
          logger.error("LOG_DUPLICATE_THIRDPARTY_GROUP", group);
        }

        // Rows missing an ID or a class are ignored without logging.
        if (id.length() > 0 && className.length() > 0)
        {
          if (group.length() > 0)
          {
            ThirdPartyData data = new ThirdPartyData();
            // A class already created, in this load or an earlier one, only has its license
            // rechecked; enable runs only on first creation.
            if (thirdPartyClasses.containsKey(className))
            {
              data.thirdParty = thirdPartyClasses.get(className);
              data.thirdParty.checkLicense(license);
            }
            else
            {
              try
              {
                // Needs a public no-argument constructor; on any failure the row is logged and
                // skipped, leaving no entry for that ID.
                data.thirdParty = (PinsafeThirdParty) Class.forName(className).newInstance();
                data.thirdParty.checkLicense(license);
                data.thirdParty.enable();
                thirdPartyClasses.put(className, data.thirdParty);
              }
              catch (Exception ex)
              {
                logger.error("LOG_THIRDPARTY_LOAD_FAILED", className, ex);
                continue;
              }
            }

            data.ID = id;
            data.group = group;
            thirdParties.put(id, data);
            groupsSet.add(group);
          }
          else
          {
            try
            {
              // A row with no group creates a throwaway instance only to call disable, which for
              // PositiveID hides its section and turns the library off.
              thirdParty = (PinsafeThirdParty) Class.forName(className).newInstance();
              thirdParty.disable();
            }
            catch (Exception ex)
            {
              logger.error("LOG_THIRDPARTY_LOAD_FAILED", className, ex);
            }
          }
        }
      }
    } finally
    {
      rwl.writeLock().unlock();
    }
    logger.debugLeaving();
  }

  /**
   * {@inheritDoc}
   */
  public String reloadConfiguration(ConfigurationGroup configurationGroup)
  {
    logger.debugEntering(configurationGroup);

    // Any change to either watched group triggers a full reload, and the method always returns
    // null afterwards.
    loadThirdParties();

    logger.debugLeaving();
    return null;
  }
}
