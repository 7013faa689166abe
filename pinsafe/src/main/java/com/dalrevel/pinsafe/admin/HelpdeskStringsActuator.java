/*
 * Helpdesk Strings operation, built with the flag false, that returns the element from the user
 * actuator's strings method.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.utility.Element;

public final class HelpdeskStringsActuator extends AbstractHelpdeskCRUDActuator
{
	public HelpdeskStringsActuator()
	{
		super("Strings", false);
	}

	@Override
	Element execute(AbstractUserActuator userActuator)
	{
		return userActuator.strings();
	}
}
