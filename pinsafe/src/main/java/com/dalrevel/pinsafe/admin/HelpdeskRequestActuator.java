/*
 * Defines the helpdesk request type. Its response element is named HelpdeskResponse, and its map
 * admits only Reset, Strings and Update elements, each handled by its own actuator class.
 */
package com.dalrevel.pinsafe.admin;

import java.util.HashMap;

public final class HelpdeskRequestActuator extends AbstractRequestActuator
{
	private static final HashMap<String, Class<? extends AbstractActuator>>	STRING_ACTION	= new HashMap<String, Class<? extends AbstractActuator>>();
	static
	{
		STRING_ACTION.put("Reset", HelpdeskResetActuator.class);
		STRING_ACTION.put("Strings", HelpdeskStringsActuator.class);
		STRING_ACTION.put("Update", HelpdeskUpdateActuator.class);
	}

	public HelpdeskRequestActuator()
	{
		super("HelpdeskResponse", STRING_ACTION);
	}
}
