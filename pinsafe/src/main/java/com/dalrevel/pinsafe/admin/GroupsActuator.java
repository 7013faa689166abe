/*
 * Replaces a user's group memberships. Each nested Group element, created through getActuator,
 * adds its name to a shared set. action passes the whole set to setAgents and tags the result.
 * read lists the user's current groups as Group elements.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public final class GroupsActuator extends AbstractUserFunctionActuator
{
	private static final Collection<String>	SUPPORTED_ATTRIBUTES	= Arrays.asList(new String[] {});

	/**
	 * Duplicate group names collapse here, and an empty set is passed on unchanged when no Group
	 * elements were given.
	 */
	private Set<String>						groups					= new HashSet<String>();

	public GroupsActuator()
	{
		super("Groups", SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int userId)
	{
		super.action(userId);

		return tag(user.getUser().setAgents(groups));
	}

	public void addMembership(String group)
	{
		groups.add(group);
	}

	@Override
	AbstractActuator getActuator(String qualifiedName)
	{
		// Each Group child holds a reference to this actuator so it can add to groups; any other
		// name yields null.
		return qualifiedName.equals("Group") ? new GroupActuator(this) : null;
	}

	@Override
	void processAttributes(Attributes attributes)
	{}

	@Override
	public Element read(PINsafeUser user)
	{
		required = true;
		Element element = tag(true);
		for (String group : user.getAgents())
		{
			element.addContent(new Element("Group", new String[][]{{"name", group}}));
		}
		return element;
	}
}
