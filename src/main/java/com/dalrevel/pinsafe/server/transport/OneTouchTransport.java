package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;

/**
 * Transport that can prompt the recipient for a response.
 */
public interface OneTouchTransport extends TransportDispatch
{
	
	/**
	 * Send a prompt for a response
	 * @param msg the msg object to send
	 * @return true if the send was successful false otherwise.
	 */
	public boolean sendPromptForResponse(PromptForResponseMessage msg);

}
