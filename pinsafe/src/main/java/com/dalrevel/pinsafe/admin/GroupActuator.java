/*
 * Handles one Group element nested in a Groups element. It requires a name attribute and, when
 * run, adds that name to the owning GroupsActuator's set.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.utility.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class GroupActuator extends AbstractActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] { "name" });

	private GroupsActuator	membership;
	private String			name;

	public GroupActuator(GroupsActuator membership)
	{
		super("Group", SUPPORTED_ATTRIBUTES);

		this.membership = membership;
	}

	@Override
	Element action(int userId)
	{
		// Returns null because this element writes no output of its own; GroupsActuator.action
		// applies the collected names.
		membership.addMembership(name);

		return null;
	}

	@Override
	void processAttributes(Attributes attributes) throws SAXException
	{
		if ((name = attributes.getValue("name")) == null) throw new SAXException("ADMIN_ERROR_MISSING_NAME");
	}
}
