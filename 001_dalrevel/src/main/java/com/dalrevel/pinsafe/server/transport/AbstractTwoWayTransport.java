package com.dalrevel.pinsafe.server.transport;

/**
 * Adds no behaviour of its own; it only joins the HTTP transport base with the two-way contract.
 */
public abstract class AbstractTwoWayTransport extends AbstractHttpTransport implements TwoWayTransport {
	public AbstractTwoWayTransport(String id) {
		super(id);
	}
}
