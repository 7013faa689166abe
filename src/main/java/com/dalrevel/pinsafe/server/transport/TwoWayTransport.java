/*
 * Adds sending a prompt that expects a reply to the dispatch transport contract.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;

public interface TwoWayTransport extends TransportDispatch {
	boolean sendPromptForResponse(PromptForResponseMessage m);
}
