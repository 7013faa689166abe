/*
 * Keeps per-username MS-CHAP exchange state in a process-wide static map guarded by the class
 * lock. getStatusForUser returns the existing record or creates, stores and returns one in
 * Initialisation state, and dropStatus removes it. The records themselves use plain fields, so
 * every caller asking for the same user shares and updates one instance.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

import java.util.HashMap;
import java.util.Map;

public class EAPMSChapStatus {
	public enum State {Initialisation, Challenge, Accepted, Rejected};
	
	private static final Map<String, EAPMSChapStatus>statusMap = new HashMap<String, EAPMSChapStatus>();

	/**
	 * Removing an unknown user does nothing.
	 */
	public static synchronized void dropStatus (String username) {
		if (statusMap.containsKey(username)) {
			statusMap.remove(username);
		}
	}
	
	public static synchronized EAPMSChapStatus getStatusForUser (String username) {
		if (statusMap.containsKey(username)) {
			return statusMap.get(username);
		}
		
		EAPMSChapStatus status = new EAPMSChapStatus();
		status.setState(State.Initialisation);
		
		statusMap.put(username, status);
		return status;
	}
	
	private byte challenge[];
	private byte password[];

	private State state;
	
	private EAPMSChapStatus() {}
	
	public byte[] getChallenge() {
		return challenge;
	}
	
	public byte[] getPassword() {
		return password;
	}
	
	public State getState() {
		return state;
	}
	
	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}
	
	public void setState(State state) {
		this.state = state;
	}
}
