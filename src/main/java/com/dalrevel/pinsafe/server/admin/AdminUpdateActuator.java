/*
 * Update operation: it delegates to the user actuator's update, which configures an existing named
 * user or fails when that user is absent.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

public final class AdminUpdateActuator extends AbstractAdminCRUDActuator
{
	
	public AdminUpdateActuator()
	{
		super("Update",true);
	}
	

	@Override
	Element execute(final AbstractUserActuator u)
	{
		return u.update();
	}
}
