/*
 * Starts a user synchronisation on a new background thread, then returns the base action's element
 * without waiting. It uses the no-argument job when repository is "*" and the job for the named
 * repository otherwise.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.utility.Element;

public class RepositoryActuator extends AbstractActuator
{
	public RepositoryActuator()
	{
		super("Repository", true);
	}

	@Override
	final Element action(int userId)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (repository.equals("*"))
				{
					new UserSyncJob().execute(null);
				}
				else
				{
					new UserSyncJob(repository).execute(null);
				}
			}
		}).start();
		return super.action(userId);
	}
}
