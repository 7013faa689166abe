/*
 * Wraps one named section of an XML configuration document, finding it by name at construction or
 * appending a new one. Group wrappers are cached in a table keyed by group name. containsGroup
 * adds a wrapper only for a group already present, while getGroup creates one for any name.
 * Section edits run under the section's monitor, and removeGroup and setHidden then save the
 * parameters file.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.ConfigDocument;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.Section;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class ConfigurationSectionImpl implements ConfigurationSection
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationSectionImpl.class);
	private Section _section;
	private Hashtable<String,ConfigurationGroup> groups;

	public ConfigurationSectionImpl(ConfigDocument.Config config, String name)
	{
		logger.debugEntering(config);
		synchronized (config.monitor())
		{
			List<Section> childSections = config.getSectionList();
			for (Section str : childSections)
			{
				if (str.getName().equals(name))
				{
					_section = str;
					break;
				}
			}
			// When no section matches the name, a new one is appended to the document rather than
			// reported as missing.
			if (_section == null)
			{
				_section = config.addNewSection();
				_section.setName(name);
			}
		}

		groups = new Hashtable<>();
		logger.debugLeaving();
	}

	@Override
	public synchronized boolean containsGroup(String groupName)
	{
		logger.debugEntering(groupName);
		boolean contains = groups.containsKey(groupName);
		if (!contains)
		{
			synchronized (_section.monitor())
			{
				for (Object grp : _section.getGroupList())
				{
					if (((Group) grp).getName().equals(groupName))
					{
						contains = true;
						// Caches a wrapper only when the group really exists in the section;
						// unknown names leave the cache unchanged and return false.
						groups.put(groupName, new ConfigurationGroupImpl(_section, groupName));
						break;
					}
				}
			}
		}
		logger.debugLeaving(contains);
		return contains;
	}

	@Override
	public synchronized ConfigurationGroup getGroup(String groupName)
	{
		logger.debugEntering(groupName);
		ConfigurationGroup result;
		if (groups.containsKey(groupName))
		{
			result = groups.get(groupName);
		}
		else
		{
			// Unlike containsGroup, an unknown name still gets a wrapper and is cached without
			// checking the section's group list.
			result = new ConfigurationGroupImpl(_section, groupName);
			groups.put(groupName, result);
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Collection<ConfigurationGroup> getGroups()
	{
		// This is a view of the cache, so it holds only groups already looked up through
		// containsGroup or getGroup.
		return groups.values();
	}

	@Override
	public void removeGroup(String name)
	{
		logger.debugEntering(name);
		boolean deleted = false;
		synchronized (_section.monitor())
		{
			for (int groupsIndex = 0; groupsIndex < _section.getGroupList().size(); ++groupsIndex)
			{
				Group grp = (Group) _section.getGroupList().get(groupsIndex);
				if (grp.getName().equals(name))
				{
					_section.removeGroup(groupsIndex);
					deleted = true;
					break;
				}
			}
			// Drops the cached wrapper even when no group matched, but the file is saved only
			// after an actual removal.
			groups.remove(name);
		}
		if (deleted)
		{
			ConfigurationStore.saveParametersFile();
		}
		logger.debugLeaving();
	}

	@Override
	public void setHidden(boolean hidden)
	{
		logger.debugEntering(hidden);
		synchronized (_section.monitor())
		{
			_section.setHidden(hidden);
		}
		ConfigurationStore.saveParametersFile();
		logger.debugLeaving();
	}
}
