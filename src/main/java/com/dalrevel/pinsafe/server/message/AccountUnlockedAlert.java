/*
 * Reports that an account was unlocked on a given date; dispatch hands the message to the
 * transport's unlocked-alert method and returns the boolean result from that call.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

import java.util.Date;

public class AccountUnlockedAlert extends AbstractMessage {

	private final Date _unlockedDate;

	/**
	 * Leaves the destination empty so that setDestination can supply it later.
	 */
	public AccountUnlockedAlert(final String username, final Date unlockedDate) {
		this(username, "", unlockedDate);
	}

	public AccountUnlockedAlert(final String username, final String destination,
			final Date unlockedDate) {
		super(username, destination);
		_unlockedDate = unlockedDate;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendAccountUnlockedAlert(this);
	}

	/** @return Returns the _unlockedDate. */
	public Date getUnlockedDate() {
		return _unlockedDate;
	}

	/**
	 * Calls toString on the unlocked date directly, so that date must be non-null.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", unlocked Date: ");
		temp.append(_unlockedDate.toString());
		return temp.toString();
	}

}
