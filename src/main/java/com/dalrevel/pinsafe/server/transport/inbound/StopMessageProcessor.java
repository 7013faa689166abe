/*
 * Checks an inbound message against its manager's stop keywords and queues a reply on a match. A
 * true result tells the caller the message was consumed.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.message.GenericMessage;

public class StopMessageProcessor {

	private StopManagerInterface stopManager;

	public StopMessageProcessor(final StopManagerInterface smi) {
		this.stopManager = smi;
	}

	public StopManagerInterface getStopManager() {
		return stopManager;
	}

	public void setStopManager(StopManagerInterface stopManager) {
		this.stopManager = stopManager;
	}

	public boolean processMessage(final String username, final String message, final String mobile) {
		// With stop handling off, every message returns false, so the caller forwards it as
		// normal.
		if (!stopManager.processStop()) {
			return false;
		}

		// Trimming and upper-casing lets " stop " match the key "STOP".
		final String keyword = message.trim().toUpperCase();

		final String stopText = stopManager.getMessage(keyword);

		if (stopText != null) {
			final GenericMessage stopMessage = new GenericMessage(username, mobile);

			// For example, the text "Reply %NAME" for the user "UNKNOWN" becomes "Reply UNKNOWN".
			stopMessage.setMessageText(stopText.replace("%NAME", username).replace("%MOBILE", mobile));

			stopManager.getMessageSink().queueStopMessage(stopManager.getTransportID(),
			    stopMessage);

			return true;
		}

		return false;
	}
}
