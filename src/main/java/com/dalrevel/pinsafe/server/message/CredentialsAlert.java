/*
 * Carries a user's password and PIN to a transport through dispatch, which returns the transport's
 * boolean result. The getters return both values unmasked; only toString hides them.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class CredentialsAlert extends AbstractMessage {

	private final String _password;

	private final String _pin;

	/**
	 * Uses an empty destination, which setDestination can replace later.
	 */
	public CredentialsAlert(final String username, final String password, final String pin) {
		this(username, "", password, pin);
	}

	public CredentialsAlert(final String username, final String destination, final String password,
			final String pin) {
		super(username, destination);
		_password = password;
		_pin = pin;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendCredentialsAlert(this);
	}

	/** @return Returns the _password. */
	public String getPassword() {
		return _password;
	}

	/** @return Returns the _pin. */
	public String getPIN() {
		return _pin;
	}

	/**
	 * Prints fixed placeholders instead of the password and PIN, so text built from toString
	 * carries only the retry count, username and destination.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", Password: ");
		temp.append("xxxx");
		temp.append(", PIN: ");
		temp.append("xxxx");
		return temp.toString();
	}

}
