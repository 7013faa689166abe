/*
 * Helpdesk Update operation, the only helpdesk operation here built with the flag true, returning
 * the user actuator's update element.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.utility.Element;

public final class HelpdeskUpdateActuator extends AbstractHelpdeskCRUDActuator
{
	public HelpdeskUpdateActuator()
	{
		super("Update", true);
	}

	@Override
	Element execute(AbstractUserActuator userActuator)
	{
		return userActuator.update();
	}
}
