/*
 * Carries an account-inactive notice made of a username, a destination and a date, and hands
 * itself to a TransportDispatch through dispatch, which returns that transport's boolean result.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

import java.util.Date;

public class AccountInactiveAlert extends AbstractMessage {

	private final Date _lockedDate;

	/**
	 * Starts with an empty destination, which setDestination can fill in later.
	 */
	public AccountInactiveAlert(final String username, final Date lockedDate) {
		this(username, "", lockedDate);
	}

	public AccountInactiveAlert(final String username, final String destination, final Date lockedDate) {
		super(username, destination);
		_lockedDate = lockedDate;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendAccountInactiveAlert(this);
	}

	/** @return Returns the _lockedDate. */
	public Date getLockedDate() {
		return _lockedDate;
	}

	/**
	 * Calls toString on the date directly, so the date must not be null here.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", inactive Date: ");
		temp.append(_lockedDate.toString());
		return temp.toString();
	}

}
