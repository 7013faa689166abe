/*
 * Helpdesk Reset operation, built with the flag false, that returns whatever the user actuator's
 * reset produces.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.utility.Element;

public final class HelpdeskResetActuator extends AbstractHelpdeskCRUDActuator
{
	public HelpdeskResetActuator()
	{
		super("Reset", false);
	}

	@Override
	Element execute(AbstractUserActuator userActuator)
	{
		return userActuator.reset();
	}
}
