package com.dalrevel.pinsafe.server.transport;

/**
 * Adds no behaviour of its own; it only joins the HTTP transport base with the one-touch contract.
 */
public abstract class AbstractOneTouchTransport extends AbstractHttpTransport implements OneTouchTransport {
	public AbstractOneTouchTransport(String id) {
		super(id);
	}
}
