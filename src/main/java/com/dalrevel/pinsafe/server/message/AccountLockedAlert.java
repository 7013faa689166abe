/*
 * Reports that an account was locked on a given date; dispatch hands the message to the
 * transport's locked-alert method and returns the boolean it gives back.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

import java.util.Date;

public class AccountLockedAlert extends AbstractMessage {

	private final Date _lockedDate;

	/**
	 * Leaves the destination empty so that setDestination can supply it later.
	 */
	public AccountLockedAlert(final String username, final Date lockedDate) {
		this(username, "", lockedDate);
	}

	public AccountLockedAlert(final String username, final String destination, final Date lockedDate) {
		super(username, destination);
		_lockedDate = lockedDate;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendAccountLockedAlert(this);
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
		temp.append(", Locked Date: ");
		temp.append(_lockedDate.toString());
		return temp.toString();
	}

}
