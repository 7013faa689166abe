package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.ConfigDocument;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.Section;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Provides access to the configuration parameters for this section.
 * 
 *  
 */
public class ConfigurationSection
{
	private static final PINsafeLogger	logger	= PINsafeLogger.getLogger(ConfigurationSection.class);

	private Section _section;

	private Hashtable<String, ConfigurationGroup> groups;

	public ConfigurationSection(ConfigDocument.Config config, String name)
	{
		super();
		logger.debugEntering(config);

		synchronized(config.monitor())
		{
			for (Section section : config.getSectionList())
			{
				// Only an exact-case name matches here, unlike group lookup in ConfigurationGroup.
				// A new section is not saved here.
				if (section.getName().equals(name))
				{
					_section = section;
					break;
				}
			}

			if (_section == null)
			{
				_section = config.addNewSection();
				_section.setName(name);
			}
		}

		groups = new Hashtable<String, ConfigurationGroup>();
		logger.debugLeaving();
	}

	/**
	 * Checks to see if {@code name} is a member of this section.
	 * @param name the name of the group
	 * @return true if the webgroup is member, otherwise false.
	 */
	public synchronized boolean containsGroup(String name)
	{
		logger.debugEntering(name);
		boolean ret = groups.containsKey(name);
		if (!ret)
		{
			synchronized(_section.monitor())
			{
				Iterator<Group> iter = _section.getGroupList().iterator();
				while (iter.hasNext())
				{
					Group g = iter.next();
					if (g.getName().equals(name))
					{
						ret = true;
						// The group exists in the XML but has no wrapper yet, so create one
						groups.put(name, new ConfigurationGroup(_section,name));
						break;
					}
				}
			}
		}
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Returns a group from this section with the specified name. If no such 
	 * group exists one will be added and then returned
	 * @param name the name of the group that you want
	 * @return a ConfigurationGroup object
	 */
	public synchronized ConfigurationGroup getGroup(String name)
	{
		logger.debugEntering(name);
		
		ConfigurationGroup ret;
		if (groups.containsKey(name))
			ret = (ConfigurationGroup) groups.get(name);
		else
		{
			ret = new ConfigurationGroup(_section, name);
			groups.put(name, ret);
		}
		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * A live view holding only the groups already wrapped by getGroup or containsGroup, not every
	 * group in the XML.
	 */
	public Collection<ConfigurationGroup> getGroups()
	{
		return groups.values();
	}

	/**
	 * Removes the first exact-name group from the XML and drops its cached wrapper. The file is
	 * saved only if the XML changed.
	 */
	public void removeGroup(String name)
	{
		boolean write = false;
		logger.debugEntering(name);
		synchronized(_section.monitor())
		{
			java.util.List <Group> groups = _section.getGroupList();
			int last = groups.size() - 1;
			for (int i = 0; i < groups.size(); i++)
			{
				if (groups.get(i).getName().equals(name))
				{
					_section.removeGroup(i);
					write = true;
					break;
				}
			}
	
			this.groups.remove(name);
		}

		if (write)	ConfigurationStore.saveParametersFile();
		logger.debugLeaving();
	}

	public void setHidden(boolean isHidden)
	{
		logger.debugEntering(new Boolean(isHidden));
		synchronized(_section.monitor())
		{
			_section.setHidden(isHidden);
		}
		ConfigurationStore.saveParametersFile();
		logger.debugLeaving();
	}
}
