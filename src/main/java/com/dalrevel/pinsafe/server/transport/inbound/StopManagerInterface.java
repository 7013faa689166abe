/*
 * Supplies the stop settings: whether stop handling is on, the reply per keyword, and where
 * replies are queued.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.transport.StopMessageSink;

public interface StopManagerInterface {

	public String getTransportID();

	public String getMessage(String keyword);

	public boolean processStop();

	public StopMessageSink getMessageSink();
}
