package com.dalrevel.pinsafe.server.session;

/**
 * Extends AbstractSession to incorporate the session context. The context is
 * a string passed on with the messages sent for the session.
 * 
 */
public class ContextSessionImpl extends AbstractSession implements ContextSession {

	/** The session context */
	private String sessionContext = "";

	protected ContextSessionImpl(String username, String sessionID) {
		super(username, sessionID);
	}

	/**
	 * @return Returns the session context.
	 */
	public String getSessionContext() {
		// Starts as an empty string rather than null; DCMessage and DCOnDemandSender call length()
		// on this value.
		return this.sessionContext;
	}

	/**
	 * @param context
	 *            The session context to set.
	 */
	public void setSessionContext(String context) {
		this.sessionContext = context;
	}
}
