/*
 * Create operation: it resolves the repository name for the request id before the base action
 * runs, then has the user actuator create a user in that repository.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.xml.Element;

public final class AdminCreateActuator extends AbstractAdminCRUDActuator
{
	
	public AdminCreateActuator()
	{
		super("Create",true);
	}
	
	@Override
	Element action(final int id)
	{
		repository = DatabaseManager.getDatabase().getServerName(id);
		
		return super.action(id);
	}
	

	@Override
	Element execute(final AbstractUserActuator u)
	{
		return u.create(repository);
	}
}
