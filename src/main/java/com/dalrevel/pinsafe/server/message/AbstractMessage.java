/*
 * Holds the fields every outgoing message shares: the username, a destination that can be replaced
 * later, and a retry counter that starts at zero. Subclasses pass username and destination up
 * through the protected constructor, then add their own fields and extend toString after this base
 * text.
 */
package com.dalrevel.pinsafe.server.message;

import java.io.Serializable;

public abstract class AbstractMessage implements PINsafeMessage, Serializable {

	private String _destination;

	private final String _username;

	private int _retryCount = 0;

	protected AbstractMessage(final String username, final String destination) {
		_username = username;
		_destination = destination;
	}

	/** @return Returns the _destination. */
	public String getDestination() {
		return _destination;
	}

	/** @return Returns the _retryCount. */
	public int getRetryCount() {
		return _retryCount;
	}

	/** @return Returns the _username. */
	public String getUsername() {
		return _username;
	}

	/**
	 * Adds one on each call, with no upper bound and no reset; callers read the running total back
	 * through getRetryCount.
	 */
	public void incrementRetryCount() {
		_retryCount++;
	}

	/**
	 * @param destination The _destination to set.
	 */
	public void setDestination(final String destination) {
		_destination = destination;
	}

	public String toString() {
		final StringBuffer temp = new StringBuffer();
		temp.append("Retry Count: ");
		temp.append(_retryCount);
		temp.append(", Username: ");
		temp.append(_username);
		temp.append(", Destination: ");
		temp.append(_destination);
		return temp.toString();
	}
}
