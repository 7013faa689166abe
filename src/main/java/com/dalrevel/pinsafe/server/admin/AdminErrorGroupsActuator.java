/*
 * Reports which requested group names are missing from the repository configuration. After the
 * inherited action runs, it logs one warning listing every undefined name. It then returns an
 * ErrorGroups element with one Group child per requested name, with FAIL content on the undefined
 * ones. Names are matched exactly against the name fields of the configured groups list.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.ui.ConfigurationEditor;
import com.dalrevel.utility.xml.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class AdminErrorGroupsActuator extends GroupsActuator
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationEditor.class);

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[]{});
	
	AdminErrorGroupsActuator()
	{
		super("ErrorGroups",SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int id) {
		super.actionAbstractActuator(id);
		
		String stringGroups = getStringOfGroups();
		// The warning is logged only when at least one requested name is undefined.
		if(!stringGroups.isEmpty())
		{
			logger.warn("LOG_XML_SYNC_ERROR_GROUPS",stringGroups);
		}
		
		Element e = new Element(getElementName());
		
		addGroupsToElement(e);
		
		return e;
	}

	private void addGroupsToElement(Element parent)
	{
		for(String groupName : this.groups)
		{
			Element group = new Element("Group");
			group.addAttribute("name",groupName);
			if(!isGroupDefined(groupName))
			{
				// Defined groups get an empty Group element, and only unknown ones carry FAIL.
				group.addContent("FAIL");
			}
			parent.addContent(group);
		}
	}
	
	// Lists the requested groups that are not defined in the configuration
	private String getStringOfGroups()
	{
		StringBuilder groupsStr = new StringBuilder();
		
		for(String groupName : this.groups)
		{
			if(!isGroupDefined(groupName))
			{
				// Requesting A and B with only A configured gives the string " - B".
				groupsStr.append(" - ").append(groupName);
			}
		}
		
		return groupsStr.toString();
	}
	
	private boolean isGroupDefined(String groupName)
	{
		// Rebuilds the configured name list on every call, so each check sees the current
		// configuration.
		List<String> allGroupsDefined = getAllGroupsDefined();
		for(String groupNameDefined : allGroupsDefined)
		{
			if(groupNameDefined.equals(groupName))
			{
				return true;
			}
		}
		return false;
	}

	private List<String> getAllGroupsDefined()
	{
		List<String> allGroupsDefined = new ArrayList<String>();
		ConfigurationList groupList = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		for(int idx = 0; idx < groupList.length(); idx++)
		{
			String name = groupList.getString(idx,"name");
			allGroupsDefined.add(name);
		}
		return allGroupsDefined;
	}
	
}
