/*
 * Runs as a Quartz job that pushes the combined user list of every repository server to every
 * configured peer. It exits early when no mode is set or no peers exist. Otherwise it gathers
 * users per server through the current mode and sends them to each peer with the database
 * case-sensitivity flag, logging a pass or fail per peer.
 */
package com.dalrevel.pinsafe.server.peer;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class PeerSyncJob implements Job {
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerSyncJob.class);

    @Override
    public void execute(JobExecutionContext context) {

        if (ModeManager.getMode() == null) {
            return;
        }

        Set<Peer> peers = PeerManager.getPeers();
        if (peers == null || peers.isEmpty()) {
            return;
        }

        logger.info("PEER_SYNC_STARTED");

        boolean fail = false;
        // Insertion order is kept, and a name held by two servers is sent only once.
        Set<String> users = new LinkedHashSet<String>();
        for (RepositoryServer server : RepositoryManager.getInstance().getServers()) {
            int serverID = server.getServerID();
            Set u = ModeManager.getMode().getUsers(serverID);
            // One server returning null aborts the whole sync, so peers never receive a partial
            // list.
            if (u == null) {
                logger.error("LOG_PINSAFE_DATA_ERROR");
                fail = true;
                break;
            }

            users.addAll(u);
        }

        if (!fail) {
            boolean sensitive = DatabaseManager.getDatabase().isCaseSensitive();
            for (Peer peer : peers) {
                if (peer.setUsers(users, sensitive)) {
                    logger.info("LOG_PEER_SET_USERS_PASSED", peer.getName());
                } else {
                    logger.error("LOG_PEER_SET_USERS_FAILED", peer.getName(), peer.getError());
                }
            }

            logger.info("PEER_SYNC_COMPLETE");
        }
    }
}
