package com.dalrevel.pinsafe.server.transport;

/**
 * Holds only fixed marker strings for two-way transport results; it has no state.
 */
public class TwoWayTransportOtcInfoTypes {
	// error occurred
	public static final String ERROR = "-ERROR-";
	// authentication attempt cancelled
	public static final String AUTH_CANCELLED = "-AUTH_CANCELLED-";
}
