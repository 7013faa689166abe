package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.message.PINsafeMessage;

/**
 * Interface for messaging transports.
 * 
 *
 */
public interface PINsafeTransport {
	
	/**
	 * Return the name used to identify this message transport type.
	 * 
	 * @return Returns the name of the transport.
	 */
	public String getName();
	
	/**
	 * Send the given message using the transport.
	 * 
	 * @param message The message to send.
	 * @return Returns true if the message was successfully send, false if sending was unsuccessful.
	 */
	public boolean sendMessage(PINsafeMessage message);
}
