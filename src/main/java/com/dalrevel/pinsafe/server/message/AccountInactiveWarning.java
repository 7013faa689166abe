/*
 * Warns a user that their account will become inactive after a number of days; dispatch passes the
 * message to the transport's warning method and returns its boolean result.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class AccountInactiveWarning extends AbstractMessage {

	private final int _inactiveDelay;

	/**
	 * Starts with an empty destination, to be set later through setDestination.
	 */
	public AccountInactiveWarning(final String username, final int inactiveDelay) {
		this(username, "", inactiveDelay);
	}

	public AccountInactiveWarning(final String username, final String destination,
			final int inactiveDelay) {
		super(username, destination);
		_inactiveDelay = inactiveDelay;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendAccountInactiveWarning(this);
	}

	/** @return Returns the _inactiveDelay. */
	public int getInactiveDelay() {
		return _inactiveDelay;
	}

	/**
	 * With a delay of 7 this appends ", becomes inactive in 7 days" after the shared base text.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", becomes inactive in ");
		temp.append(_inactiveDelay);
		temp.append(" days");
		return temp.toString();
	}

}
