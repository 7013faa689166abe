package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

/**
 * Class that monitors the connection status related to a {@link SyncTopic}
 */
public class SyncConnectionStatusThread extends Thread {

    // Logger
    private static final PINsafeLogger LOGGER = PINsafeLogger
            .getLogger(SyncConnectionStatusThread.class);

    /**
     * SyncTopic associated with the connections to monitor
     */
    private SyncTopic syncTopic;

    /**
     * Public Constructor.
     *
     * @param syncTopic SyncTopic associated with the connections to monitor
     */
    public SyncConnectionStatusThread(SyncTopic syncTopic) {
        this.syncTopic = syncTopic;
    }

    @Override
    public void run() {
        // The loop ends once sync is disabled or the topic connects. Each pass tries to connect
        // first and then waits.
        while (SyncDataConfiguration.getInstance().isConfigSync()
                && !this.syncTopic.isConnected()) {
            this.syncTopic.createConnections(null, null);
            try {
                // The period is in seconds. For example, the default of 60 sleeps for 60000 ms.
                Thread.sleep(1000 * SyncDataConfiguration.getInstance()
                        .getPeriodCheckStateBroker());
            } catch (InterruptedException e) {
                // An interrupt is logged and ends the loop.
                LOGGER.info("LOG_ERROR_THREAD_STATE_BROKER", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
