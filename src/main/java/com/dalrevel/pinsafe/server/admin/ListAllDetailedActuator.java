/*
 * Produces idle-user reports grouped by repository. action with id 0 walks every repository server
 * and then every agent that acts as a repository, adding one Repository element for each. Any
 * other id reports only the repository with that id, whose name is looked up by id.
 * buildRepositoryElement does the per-repository query, with a cutoff one day after the current
 * time, and lists each user with their activity timestamps.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.utility.xml.Element;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ListAllDetailedActuator extends AbstractActuator
{
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(ListAllDetailedActuator.class);
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "repository", "since" });

	private static final Map<Activity, String> ACTIVITY_STRING;
	static
	{
		ACTIVITY_STRING = new HashMap<Activity, String>(4);
		ACTIVITY_STRING.put(Activity.ACCOUNT_CREATED, "created");
		ACTIVITY_STRING.put(Activity.USER_LOGIN, "lastLogin");
		ACTIVITY_STRING.put(Activity.CHANGE_PIN, "changePin");
		ACTIVITY_STRING.put(Activity.SELF_RESET, "selfReset");
	}

	public ListAllDetailedActuator()
	{
		super("AllUsersDetailed", true, SUPPORTED_ATTRIBUTES);
	}

	@Override
	final Element action(int id)
	{
		LOGGER.info("LOG_REPORT_ALL_USERS_DETAIL");
		Element e = super.action(id);

		RepositoryManager rm = RepositoryManager.getInstance();
		// id == 0 -> all repositories; otherwise single repository with
		// specific id
		if (id == 0)
		{
			// Iterates the manager's server list; each server contributes one Repository element,
			// named after the server.
			Iterator<RepositoryServer> r = RepositoryManager.getInstance()
					.getServers().iterator();
			while (r.hasNext())
			{
				RepositoryServer rs = r.next();
				Element re = buildRepositoryElement(rs.getServerName(), rs
						.getServerID());
				e.addContent(re);
			}

			// Add agents that behave as repositories:
			AgentManager agentManager = AgentManager.getInstance();
			String[] agentNames = agentManager.getAgentNames();
			for (int agentIndex = 0; agentIndex < agentNames.length; agentIndex++)
			{
				String agentName = agentNames[agentIndex];
				if (agentManager.isRepository(agentName))
				{
					// An agent's numeric id comes from the repository manager by name, so the
					// agent must be known there under the same name.
					int agentId = rm.getServerId(agentName);

					Element re = buildRepositoryElement(agentName, agentId);

					e.addContent(re);
				}
			}
		}
		else
		{
			// The name is resolved from the id, so the element's name attribute reflects the
			// manager's registration.
			Element re = buildRepositoryElement(rm.getServerNameById(id), id);

			e.addContent(re);
		}

		return e;
	}

	/**
	 * Build repository element listing users idle until tomorrow
	 *
	 * @param serverName
	 * @param serverId
	 * @return
	 */
	private Element buildRepositoryElement(String serverName, int serverId)
	{
		// The cutoff is now plus one calendar day: a call at 10:00 on 31 December gives 10:00 on 1
		// January, because Calendar.add rolls the year over.
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		Date tomorrow = cal.getTime();
		Element re = new Element("Repository");
		re.addAttribute("name", serverName);

		// Queries idle users for the given server id, using the future cutoff as the threshold.
		for (Database.UserIdleActivity u : ModeManager.getMode().getIdleUsers(
				serverId, new Timestamp(tomorrow.getTime())))
		{
			Element idle = new Element("User", new String[][] { { "name",
					u.username } });

			// Each activity timestamp becomes an attribute named through ACTIVITY_STRING, with its
			// value in Timestamp.toString form.
			for (Map.Entry<Activity, Timestamp> entry : u.timestamps.entrySet())
			{
				idle.addAttribute(new String[] {
						ACTIVITY_STRING.get(entry.getKey()),
						entry.getValue().toString() });
			}

			re.addContent(idle);
		}

		return re;
	}

	/**
	 * Only delegates to the superclass; no attribute is handled here.
	 */
	@Override
	void processAttributes(Attributes a) throws SAXException
	{
		super.processAttributes(a);
	}
}
