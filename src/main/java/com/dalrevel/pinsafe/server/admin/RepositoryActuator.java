/*
 * Starts a user synchronisation on a new background thread and returns the superclass result at
 * once, without waiting for the synchronisation to finish.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.utility.xml.Element;

public class RepositoryActuator extends AbstractActuator
{
	public RepositoryActuator()
	{
		super("Repository", true);
	}

	@Override
	final Element action(int id)
	{
		// synchronise all repositories ("*") or the named one in the background
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// "*" runs the job for every repository; any other value names the single
				// repository to synchronise.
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
		return super.action(id);
	}
}
