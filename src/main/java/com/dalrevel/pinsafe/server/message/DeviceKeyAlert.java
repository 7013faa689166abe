/*
 * Carries a device key to a user through the transport's device-key method; dispatch returns that
 * method's boolean result.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class DeviceKeyAlert extends AbstractMessage {

	private final String _key;

	/**
	 * Starts with an empty destination for later assignment.
	 */
	public DeviceKeyAlert(final String username, final String key) {
		this(username, "", key);
	}

	public DeviceKeyAlert(final String username, final String destination, final String key) {
		super(username, destination);
		_key = key;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendDeviceKeyAlert(this);
	}

	/** @return Returns the _key. */
	public String getKey() {
		return _key;
	}

	/**
	 * Shows a fixed placeholder in place of the key, while getKey still returns it in full.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", DeviceKey: ");
		temp.append("xxxx");
		return temp.toString();
	}

}
