/*
 * SyncUser operation: it resolves the repository name for the request id, then has the user
 * actuator update the named user or create it in that repository.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.xml.Element;

public final class AdminSyncUserActuator extends AbstractAdminCRUDActuator
{
	
	public AdminSyncUserActuator()
	{
		super("SyncUser",true);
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
		return u.syncUser(repository);
	}
}
