package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Synchronises the PINsafe system with all known peers.
 * 
 *
 */
public class PeerSyncJob implements Job
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerSyncJob.class);
	
	/**
	 * Executes the peer synchronisation job. Updates all defined peers with all active PINsafe users.
	 * 
	 * @param context - the job context data.
	 */
	@Override
	public void execute(JobExecutionContext context)
	{
		logger.debugEntering(context);
		
		//	If not initialized, we return now.
		if (ModeManager.getMode() != null)
		{
			//	Collect defined peers.
			Set<Peer> peers = PeerManager.getPeers();
			
			//	Don't start information exchange if we don't have any peers to exchange with!
			if ((peers != null) && !peers.isEmpty())
			{
				//	Create a collection of all exported users.
				Set<String> users = new LinkedHashSet<String>();
				// LinkedHashSet keeps first-seen order and drops a name that appears in several
				// repository servers.
				for (RepositoryServer server : RepositoryManager.getInstance().getServers())
				{
					int id = server.getServerID();
					Set<String> serverUsers = ModeManager.getMode().getUsers(id);
					if (serverUsers == null)
					{
						// One server returning null aborts the whole sync, and no peer is updated.
						logger.error("LOG_PINSAFE_DATA_ERROR");
						logger.debugLeaving();
						return;
					}
					else
					{
						users.addAll(serverUsers);
					}
				}
				
				//	Advertise the database case sensitivity with the exported users.
				boolean sensitivity = DatabaseManager.getDatabase().isCaseSensitive();
				
				//	Update all peers with the collected user list.
				for (Peer peer : peers)
				{
					// Every peer gets the same list and sensitivity. One failure is logged and
					// does not stop the rest.
					if (peer.setUsers(users, sensitivity))
					{
						logger.info("LOG_PEER_SET_USERS_PASSED", peer.getName());
					}
					else
					{
						logger.error("LOG_PEER_SET_USERS_FAILED", peer.getName(), peer.getError());
					}
				}
			}
		}
		
		logger.debugLeaving();
	}

}
