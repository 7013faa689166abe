/*
 * Abstract base for a serializable user session that holds the username, session ID, a free-form
 * context string and a creation time in whole seconds. Subclasses supply the Session behaviour on
 * top of these shared fields.
 */
package com.dalrevel.pinsafe.session;

import java.io.Serializable;

public abstract class AbstractSession implements Serializable, Session {
	private long createTime;
	private String sessionId;
	private String sessionContext;
	private String username;

	/**
	 * Delegates with an empty session ID, for callers that have none yet.
	 */
	protected AbstractSession(String username) {
		this(username, "");
	}

	protected AbstractSession(String username, String sessionId) {
		this.username = username;
		this.sessionId = sessionId;

		// Stored in seconds since the epoch: integer division drops the milliseconds, so
		// 1700000000999 ms becomes 1700000000.
		createTime = System.currentTimeMillis() / 1000L;
		sessionContext = "";
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getSessionContext() {
		return sessionContext;
	}

	public String getSessionID() {
		return sessionId;
	}

	public String getUsername() {
		return username;
	}

	public void setSessionContext(String sessionContext) {
		this.sessionContext = sessionContext;
	}
}
