package com.dalrevel.pinsafe.server.transport;

/**
 * Constants only. The two markers describe one-touch outcomes other than a normal reply.
 */
public class OneTouchTransportOtcInfoTypes {

	/** value for an error status from a one-touch transport */
	public static final String ERROR = "-ERROR-";
	
	/** value for a cancelled authentication */
	public static final String AUTH_CANCELLED = "-AUTH_CANCELLED-";
	
}
