/*
 * Sync element whose only accepted child is Repository. Any other child tag returns null and is
 * rejected.
 */
package com.dalrevel.pinsafe.server.admin;

public final class AdminSyncActuator extends AbstractActuator
{
	
	public AdminSyncActuator()
	{
		super("Sync",true);
	}
	
	@Override
	final AbstractActuator getActuator(final String child)
	{
		return child.equals("Repository") ? new RepositoryActuator() : null;
	}
}
