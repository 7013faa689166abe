/*
 * Handles GetConfig. It resolves the repository name for the request id and writes the request's
 * agent URL into every agent entry with that name. It then replies with the names of all
 * configured repository groups and attributes. processAttributes must run first, since it supplies
 * the URL and rejects a missing or empty one.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class AdminGetConfigActuator extends AbstractActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[]{"url"});
	
	public static final String ADMIN_ERROR_URLAGENT_EMPTY = "ADMIN_ERROR_URLAGENT_EMPTY";

	private String urlAgent;
	
	AdminGetConfigActuator()
	{
		super("GetConfig",true, SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int id)
	{
		repository = DatabaseManager.getDatabase().getServerName(id);
		// Runs before the lists are built, using the URL taken from the url attribute.
		saveURLAgent();
		Element e = required ? new Element(getElementName()) : null;
		Element allGroups = getAllGroups();
		Element allAttributes = getAllAttributes();
		
		e.addContent(allGroups);
		e.addContent(allAttributes);
		
		return e;
	}

	private void saveURLAgent()
	{
		ConfigurationList agents = ConfigurationStore.getSection("server").getGroup("agents").getList("agents");
		for(int idx = 0; idx < agents.length(); idx++)
		{
			String agentName = agents.getString(idx, "name");
			// Every agent entry with a matching name is updated, not just the first, and nothing
			// is written when no entry matches.
			if(agentName.equals(repository))
			{
				agents.setString(idx, "url", urlAgent);
			}
		}
	}

	private Element getAllGroups()
	{
		Element groups = new Element("Groups");
		// Each configured group becomes an empty Group element carrying only its name, and
		// attributes below follow the same shape.
		ConfigurationList groupList = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		for(int idx = 0; idx < groupList.length(); idx++)
		{
			String name = groupList.getString(idx,"name");
			Element group = new Element("Group");
			group.addAttribute("name", name);
			groups.addContent(group);
		}
		return groups;
	}
	
	
	private Element getAllAttributes()
	{
		Element attributes = new Element("Attributes");
		ConfigurationList attributesList = ConfigurationStore.getSection("repository").getGroup("attributes").getList("attributes");
		for(int idx = 0; idx < attributesList.length(); idx++)
		{
			String name = attributesList.getString(idx,"name");
			Element attribute = new Element("Attribute");
			attribute.addAttribute("name", name);
			attributes.addContent(attribute);
		}
		return attributes;
	}

	@Override
	void processAttributes(final Attributes a) throws SAXException
	{
		urlAgent = a.getValue("url");
		// An empty string counts as a missing attribute and aborts parsing with the error code.
		if(urlAgent == null || urlAgent.equals(""))
		{
			throw new SAXException(ADMIN_ERROR_URLAGENT_EMPTY);
		}
	}
	
	public String getUrlAgent()
	{
		return urlAgent;
	}
	
}
