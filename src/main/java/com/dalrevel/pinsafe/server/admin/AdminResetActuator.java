/*
 * Reset operation: it delegates to the user actuator's reset, which sets new credentials and sends
 * them.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

public final class AdminResetActuator extends AbstractAdminCRUDActuator
{
	
	public AdminResetActuator()
	{
		super("Reset",false);
	}
	
	@Override
	Element execute(final AbstractUserActuator u)
	{
		return u.reset();
	}

}
