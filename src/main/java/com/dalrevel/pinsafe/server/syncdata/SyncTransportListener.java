package com.dalrevel.pinsafe.server.syncdata;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;

/**
 * Transport of the topic connection
 */
public class SyncTransportListener implements TransportListener {

	private static final Logger LOGGER = Logger.getLogger(SyncTransportListener.class);

	private SyncTopic syncTopic;

	public SyncTransportListener(SyncTopic syncTopic){
		this.syncTopic = syncTopic;
	}

	/**
	 * The other transport events are ignored, so only onException triggers recovery.
	 */
	public void onCommand(Object command) {
	}

	
	/**
	 * Handle transport eception of the connection topic
	 * @param exception exception from activemq
	 */
	public void onException(IOException exception) {
		//check if there is a problem with the broker
		syncTopic.stopConnections();
		// Stopping first makes isConnected false for loops on this topic. Each transport exception
		// starts another status thread.
		SyncConnectionStatusThread stateBrokerThread = new SyncConnectionStatusThread(syncTopic);
		stateBrokerThread.start();
		LOGGER.info("LOG_SYNC_START_INFO");
	}

	public void transportInterupted() {
	}

	public void transportResumed() {
	}
}
