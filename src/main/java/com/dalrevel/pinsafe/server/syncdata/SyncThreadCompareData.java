/*
 * Runs on the sync broker and repeatedly asks its topic for a checksum snapshot. It publishes each
 * snapshot as a compare-status message carrying the configured secret, then sleeps for the
 * configured period. SyncTopic starts it after setting up the state-topic publisher.
 */
package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

/**
 * Thread which compares the configuration data by checksums
 */
public class SyncThreadCompareData extends Thread {

	/** Logger */		
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncThreadCompareData.class);
	
	/** Sync topic */	
	SyncTopic syncTopic;

	/**
	 * constructor 
	 * @param syncTopic sync topic
	 */
	public SyncThreadCompareData(SyncTopic syncTopic){
		this.syncTopic = syncTopic;
	}
	
	public void run() {
		// The condition is checked again on every pass, so losing the broker role, turning sync
		// off or closing the connection ends the thread.
		while (SyncDataConfiguration.getInstance().isSyncBroker() && syncTopic.isSyncActive() && syncTopic.isConnected()){
			try{
				SynchronizableData syncData = syncTopic.generateMessageToCompareData();
				if (syncData != null){
					SyncMessage syncMessage = new SyncMessage(new SyncCompareStatusAction(), syncData, SyncDataConfiguration.getInstance().getSecret());
					syncTopic.sendMessage(syncMessage, null, null);
					try {
						// The period is in seconds; for example, 30 becomes 30000 ms.
						Thread.sleep((SyncDataConfiguration.getInstance().getPeriodCheckStateSync() * 1000L));
					} catch (InterruptedException e) {
						LOGGER.error("LOG_ERROR_THREAD_STATE_SYNC", e);
						// The interrupt flag is restored before returning, so code further up can
						// still see it.
						Thread.currentThread().interrupt();
						return;
					}
				}
			} catch(Exception e){
				// Any other failure is logged, and the loop keeps polling.
				LOGGER.error("LOG_ERROR_MESSAGE_COMPARE_DATA", e);	
			}
		}
	}				
}
