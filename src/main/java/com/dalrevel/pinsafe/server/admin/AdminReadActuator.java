/*
 * Read operation: it delegates to the user actuator's read, which collects the user's data from
 * every child function class.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

public final class AdminReadActuator extends AbstractAdminCRUDActuator
{
	
	public AdminReadActuator()
	{
		super("Read",false);
	}
	
	@Override
	Element execute(final AbstractUserActuator u)
	{
		return u.read();
	}

}
