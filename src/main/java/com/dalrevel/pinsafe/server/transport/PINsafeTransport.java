package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.message.PINsafeMessage;

/**
 * Interface for message transports.
 */
public interface PINsafeTransport
{
	/**
	 * Send a message
	 * @param msg the msg object to send
	 * @return true if the send was successful false otherwise.
	 */
	public boolean sendMessage(PINsafeMessage msg);

	/**
	 * Setup the message to be sent and decide whether it needs to be dispatched.
	 * @param msg the message to send
	 * @return true only if further sending is required
	 */	
	public boolean needToSendMessage(PINsafeMessage msg);
	
	/**
	 * Get the transport name
	 * @return the name
	 */
	public String getName();
}
