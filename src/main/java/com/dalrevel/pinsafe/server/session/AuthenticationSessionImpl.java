/*
 * Holds the per-session state for an authentication: the security string to show or send, an OTC
 * value, a pinless flag, a transport index, an endpoint and whether the session is still new. The
 * full constructor marks a session new, while the copy constructors and setUsed clear that flag.
 * setData lets the parent read its attributes first, then overwrites only those fields whose XML
 * attribute is present.
 */
package com.dalrevel.pinsafe.server.session;

import org.xml.sax.Attributes;

/**
 * Session class used for DC and SC authentication.
 * 
 */
public class AuthenticationSessionImpl extends ContextSessionImpl implements AuthenticationSession {

	private boolean pinless;
	private String securityString;
	private boolean newSession;
	private String Otc;
	/**
	 * Stays -1 unless a constructor or the TransportIndex attribute supplies a value.
	 */
	private int index = -1;
	private String endpoint;

	/**
	 * Creates a new session based on the passed in session.
	 * 
	 * @param oldSession
	 *            the session to copy.
	 */
	AuthenticationSessionImpl(AuthenticationSession oldSession) {
		// Only the username, session ID and security string carry over. Pinless, index and OTC
		// take the three-argument defaults (false, -1, empty), and the copy is marked not new.
		this(oldSession.getUsername(), oldSession.getSessionID(), oldSession.getSecurityString());
		this.newSession = false;
	}

	AuthenticationSessionImpl(AuthenticationSession oldSession, String newString) {
		this(oldSession.getUsername(), oldSession.getSessionID(), newString);
		this.newSession = false;
	}

	/**
	 * Sets only the username and ID, so securityString and Otc stay null and newSession stays
	 * false.
	 */
	public AuthenticationSessionImpl(String username, String sessionID) {
		super(username, sessionID);
	}

	AuthenticationSessionImpl(String username, String sessionID, String securityString) {
		this(username, sessionID, securityString, false, -1);
	}

	AuthenticationSessionImpl(String username, String sessionID, String securityString, boolean pinless) {
		this(username, sessionID, securityString, pinless, -1);
	}

	AuthenticationSessionImpl(String username, String sessionID, String securityString, boolean pinless, int index) {
		super(username, sessionID);
		this.Otc = "";
		this.pinless = pinless;
		this.securityString = securityString;
		this.newSession = true;
		this.index = index;
	}

	AuthenticationSessionImpl(String username, String sessionID, String securityString, int index) {
		this(username, sessionID, securityString, false, index);
	}

	public int getIndex() {
		return this.index;
	}

	public String getOtc() {
		return this.Otc;
	}

	public String getSecurityString() {
		return securityString;
	}

	public boolean isNew() {
		return newSession;
	}

	public boolean isPinless() {
		return pinless;
	}

	public void setData(Attributes attributes) {
		super.setData(attributes);
		if (attributes.getValue("SecurityString") != null) {
			this.securityString = attributes.getValue("SecurityString");
		}
		if (attributes.getValue("OTC") != null) {
			this.Otc = attributes.getValue("OTC");
		}
		if (attributes.getValue("Pinless") != null) {
			// Only an exact match counts: "true" sets pinless, while "TRUE" or "yes" clears it.
			this.pinless = attributes.getValue("Pinless").equals("true");
		}
		if (attributes.getValue("TransportIndex") != null) {
			// A non-numeric value makes parseInt throw NumberFormatException, and the fields
			// assigned before this point are already changed.
			this.index = Integer.parseInt(attributes.getValue("TransportIndex"));
		}
		if (attributes.getValue("Endpoint") != null) {
			this.endpoint = attributes.getValue("Endpoint");
		}

	}

	public void setOtc(String string) {
		this.Otc = string;

	}

	public void setSecurityString(String secString) {
		this.securityString = secString;
	}

	public void setUsed() {
		this.newSession = false;
	}

	/**
	 * 
	 * @return endpoint.
	 */
	public String getEndpoint() {
		return this.endpoint;
	}

	/**
	 * set endpoint
	 * 
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

}
