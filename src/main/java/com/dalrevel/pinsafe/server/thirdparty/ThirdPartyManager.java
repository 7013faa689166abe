/*
 * Keeps the set of third-party plugins configured in the server "thirdparty" group's "classes"
 * list and answers lookups by id, class name and group. The constructor subscribes to changes in
 * that group and in the repository "groups" group, defines the list's fields and seeds default
 * rows when the list is empty. The maps stay empty until loadThirdParties runs, and
 * reloadConfiguration calls it on every change to rebuild the id map under the write lock. Every
 * getter reads under the read lock, and plugin instances are cached by class name so that reloads
 * reuse them.
 */
package com.dalrevel.pinsafe.server.thirdparty;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ThirdPartyManager implements ConfigurationListener
{
	private static final PINsafeLogger LOGGER         	 = PINsafeLogger.getLogger(ThirdPartyManager.class);

	private static final String[][] DEFAULT_THIRD_PARTIES =
    {
            {"PositiveID",   "PositiveID"    },
            {"WindowsGINA",  "WindowsGINA"   }
    };

	private static ThirdPartyManager manager    = null;
	/**
	 * A static lock, shared by all getters and loadThirdParties, so readers never see the id map
	 * while it is being rebuilt.
	 */
	private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	private static class ThirdPartyData
	{
		/**
		 * Group name after repository renaming in loadThirdParties; "-" or "" here is reported as
		 * "*" by getThirdPartyGroup.
		 */
		private String group;
		private boolean enabled;
		private PinsafeThirdParty thirdParty;
	}

	public static ThirdPartyManager getInstance()
	{
	    if (manager == null)
	        manager = new ThirdPartyManager();
	    return manager;
	}

	/**
	 * Maps id to its entry; only enabled rows whose class loaded are put here, and it is cleared
	 * at the start of each load.
	 */
	private ConcurrentHashMap<String, ThirdPartyData>  thirdParties = null;
	/**
	 * Maps class name to one shared instance; shown code never clears it, so instances outlive
	 * reloads and are shared by every id naming that class.
	 */
	private Hashtable<String, PinsafeThirdParty> thirdPartyClasses;
	private ConfigurationList thirdPartyList;

	private ThirdPartyManager()
	{
	    // Register for server config change
        ConfigurationGroup configGroup = ConfigurationStore.getSection("server").registerGroup("thirdparty");
        configGroup.addListener(this);
        ConfigurationGroup reposGroup = ConfigurationStore.getSection("repository").registerGroup("groups");
        reposGroup.addListener(this);

        // Defines the row schema; "id" is the name item, "enabled" defaults to false and "group"
        // is a lookup into the repository groups.
        thirdPartyList = configGroup.getList("classes");
        thirdPartyList.setNameItem("id");
        thirdPartyList.registerString("id", "");
        thirdPartyList.registerString("class", "");
        thirdPartyList.registerBoolean("enabled", false);
        thirdPartyList.registerLookup("group", "groups", "repository_groups_any_group");
        thirdPartyList.registerString("license", "");

        // Initialise default third parties the first time, with dynamically determined package
        int thirdPartyCount = thirdPartyList.length();
        // Seeds defaults only on an empty list, so rows that were edited or added are never
        // overwritten.
        if (thirdPartyCount == 0)
        {
            // Takes the package prefix of this class, e.g.
            // "com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager" becomes
            // "com.dalrevel.pinsafe.server.thirdparty.", then appends each default class name such
            // as "PositiveID".
            String thirdPartyPath = this.getClass().getName();
            thirdPartyPath = thirdPartyPath.substring(0, thirdPartyPath.lastIndexOf('.') + 1);
            for (String[] typeInfo : DEFAULT_THIRD_PARTIES)
            {
                String typeName = typeInfo[0];
                String typeClass = thirdPartyPath + typeInfo[1];

                thirdPartyList.setString(thirdPartyCount, "id", typeName);
                thirdPartyList.setStringReadOnly(thirdPartyCount, "id");
                thirdPartyList.setString(thirdPartyCount, "class", typeClass);
                thirdPartyList.setStringReadOnly(thirdPartyCount, "class");
                // Seeded rows are read-only and keep the default enabled=false, so they are not
                // loaded until enabled in configuration.
                thirdPartyList.setReadOnly(thirdPartyCount);

                thirdPartyCount++;
            }
        }

        // Capacity is sized to the row count; concurrency level 1 suits a map written only inside
        // loadThirdParties under the write lock.
        thirdParties = new ConcurrentHashMap<String, ThirdPartyData>(thirdPartyCount, (float) 0.75, 1);
        thirdPartyClasses = new Hashtable<String, PinsafeThirdParty>(thirdPartyCount);
	}

	/**
	 * Returns a copy of the loaded third parties keyed by id.
	 */
	public Map<String, PinsafeThirdParty> getThirdParties()
	{
	    Hashtable<String, PinsafeThirdParty> parties;
        rwl.readLock().lock();
        try
        {
            // Returns a copy so callers can iterate without holding the lock while a reload
            // replaces entries.
            parties = new Hashtable<String, PinsafeThirdParty>(thirdParties.size());
            for (String id : thirdParties.keySet())
                parties.put(id, thirdParties.get(id).thirdParty);
        }
        finally
        {
            rwl.readLock().unlock();
        }
        return parties;
	}

	public PinsafeThirdParty getThirdParty(String ID)
	{
	    PinsafeThirdParty party = null;
        rwl.readLock().lock();
        try
        {
            if (thirdParties.containsKey(ID))
                party = thirdParties.get(ID).thirdParty;
        }
        finally
        {
            rwl.readLock().unlock();
        }
        return party;
	}

	public PinsafeThirdParty getThirdPartyClass(String className)
	{
	    PinsafeThirdParty party = null;
	    rwl.readLock().lock();
        try
        {
            // Served from the class cache, so a class whose id has since been disabled or removed
            // can still be returned.
            party = thirdPartyClasses.get(className);
        }
        finally
        {
            rwl.readLock().unlock();
        }
        return party;
	}

	/**
	 * Get the group for ID if it has access, "" if no access, null if ID is unknown.
	 * "-" and "" are converted to "*".
	 */
	public String getThirdPartyGroup(String ID)
	{
	    String group = null;
        rwl.readLock().lock();
        try
        {
            // Example: enabled entry with group "-" returns "*"; a stored group "Staff" returns
            // "Staff"; an unknown ID returns null.
            if (thirdParties.containsKey(ID))
            {
                if (thirdParties.get(ID).enabled)
                {
                    group = thirdParties.get(ID).group;
                    if ("-".equals(group) || "".equals(group))
                        group = "*";
                }
                else
                {
                    group = "";
                }
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        return group;
	}

	public Set<String> getThirdPartyGroups()
	{
	    HashSet<String> groups = null;
	    rwl.readLock().lock();
	    try
	    {
	        // A set, so ids sharing a group yield it once; values are returned raw, without the
	        // "-" to "*" mapping.
	        groups = new HashSet<String>(thirdParties.size());
	        for (ThirdPartyData data : thirdParties.values())
	            groups.add(data.group);
	    }
	    finally
	    {
	        rwl.readLock().unlock();
	    }

	    return groups;
	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.server.config.ConfigurationGroup, java.util.List, java.util.List)
	 */
	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors,
			List<String> infoMessages)
	{
		// Any change in either watched group triggers a full rebuild, whichever group changed.
		loadThirdParties();
	}

	public void upgradeTo3103()
	{
	    // Enables each row whose group is non-empty and not "-"; rows without a real group keep
	    // their current enabled value.
	    for (int i = 0;  i < thirdPartyList.length(); i++)
	    {
	        String group = thirdPartyList.getLookup(i, "group");
	        System.out.println(thirdPartyList.getString(i, "id") + ", group " + group);
	        if (group.length() != 0 && !"-".equals(group))
	            thirdPartyList.setBoolean(i, "enabled", true);
	    }
	}

    public void loadThirdParties()
	{
	    rwl.writeLock().lock();
	    try
	    {
	        // Cleared under the write lock, so readers see either the old map or the finished new
	        // one.
	        thirdParties.clear();
            HashSet<String> thirdPartyGroups = new HashSet<String>();
            RepositoryManager repMgr = RepositoryManager.getInstance();

            for (int i = 0; i < thirdPartyList.length(); i++)
            {
                String id = thirdPartyList.getString(i,  "id");
                String className = thirdPartyList.getString(i,  "class");
                String group = thirdPartyList.getLookup(i,  "group");
                String licenseKey = thirdPartyList.getString(i, "license");
                boolean enabled = thirdPartyList.getBoolean(i, "enabled");

                // Follows repository group renames and writes the new name back to the row so
                // configuration stays in step.
                String newGroup = repMgr.getNewGroupName(group);
                if (!group.equals(newGroup))
                {
                    group = newGroup;
                    thirdPartyList.setString(i, "group", group);
                }

                // Duplicates are only logged; a later row with the same id replaces the earlier
                // entry at the put below.
                if (thirdParties.containsKey(id))
                    LOGGER.error("LOG_DUPLICATE_THIRDPARTY_ID", id);
                // Compared only against groups of enabled entries added so far in this load.
                if (thirdPartyGroups.contains(group))
                    LOGGER.error("LOG_DUPLICATE_THIRDPARTY_GROUP", group);

                // Rows with an empty id or class are skipped without logging.
                if (id.length() > 0 && className.length() > 0)
                {
                    if (enabled)
                    {
                        ThirdPartyData data = new ThirdPartyData();
                        // A cached instance only has its license rechecked; enable is not called
                        // again on reuse.
                        if (thirdPartyClasses.containsKey(className))
                        {
                            data.thirdParty = thirdPartyClasses.get(className);
                            data.thirdParty.checkLicense(licenseKey);
                        }
                        else
                        {
                            Exception exception = null;
                            try
                            {
                                // Instantiated through the no-arg constructor and cached only
                                // after checkLicense and enable return normally. Only the three
                                // checked reflection exceptions are caught, so any other exception
                                // leaves the loop with the map part-built, though the finally
                                // block still releases the lock.
                                data.thirdParty = (PinsafeThirdParty) Class.forName(className).newInstance();
                                data.thirdParty.checkLicense(licenseKey);
                                data.thirdParty.enable();
                                thirdPartyClasses.put(className, data.thirdParty);
                            }
                            catch (InstantiationException x) {exception = x;}
                            catch (IllegalAccessException x) {exception = x;}
                            catch (ClassNotFoundException x) {exception = x;}
                            if (exception != null)
                            {
                                LOGGER.error("LOG_THIRDPARTY_LOAD_FAILED", className, exception);
                                // Skipping leaves the id out of the map and the class out of the
                                // cache, so the next reload tries it again.
                                continue;
                            }
                        }
                        data.group = group;
                        data.enabled = enabled;

                        thirdParties.put(id, data);
                        thirdPartyGroups.add(group);
                    }
                    else
                    {
                        // Let the class of an inactive third party disable itself
                        Exception exception = null;
                        try
                        {
                            // A fresh instance is made just to call disable; it is neither taken
                            // from nor added to the class cache.
                            PinsafeThirdParty thirdParty = (PinsafeThirdParty) Class.forName(className).newInstance();
                            thirdParty.disable();
                        }
                        catch(InstantiationException x) {exception = x;}
                        catch(IllegalAccessException x) {exception = x;}
                        catch(ClassNotFoundException x) {exception = x;}
                        if (exception != null)
                            LOGGER.error("LOG_THIRDPARTY_LOAD_FAILED", className, exception);
                    }
                }
            }
	    }
	    finally
	    {
	        rwl.writeLock().unlock();
	    }
	}
}
