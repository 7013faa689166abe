/*
 * Delete operation: it delegates to the user actuator's delete, which removes the named user.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

public final class AdminDeleteActuator extends AbstractAdminCRUDActuator
{
	
	public AdminDeleteActuator()
	{
		super("Delete",false);
	}
	
	@Override
	Element execute(AbstractUserActuator u)
	{
		return u.delete();
	}

}
