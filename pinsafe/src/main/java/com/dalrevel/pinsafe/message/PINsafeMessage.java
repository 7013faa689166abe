package com.dalrevel.pinsafe.message;

/**
 * An interface that all objects used for communication with transports 
 * must implement. Transports consider instances of these objects to be 
 * messages that need to be sent via a transport. 
 * 
 *
 */
public interface PINsafeMessage {
	/**
	 * May hold a non-readable form until setDestination replaces it. MessageDispatcher sets it
	 * from the user's transport just before queueing.
	 */
	public String getDestination();

	/**
	 * Counts the calls to incrementRetryCount, starting from 0.
	 */
	public int getRetryCount();

	public String getUsername();

	/**
	 * To be invoked when a message fails temporarily and new attempts to 
	 * send it are planned. 
	 */
	public void incrementRetryCount();

	/**
	 * It may occur that this does need to be invoked by a user action but 
	 * more likely where non-canonical (not user readable) addresses need 
	 * to be converted to canonical forms just before they're sent.
	 * 
	 * @param destination
	 */
	public void setDestination(String destination);
}
