/*
 * Holds one logged event: its level, timestamp, message, NDC and throwable text, all set and read
 * through plain accessors. The constructor runs reset, so a new instance and a reset one hold the
 * same defaults.
 */
package com.dalrevel.pinsafe.server.logging;

/**
 * Event details stored in the XML logs
 * 
 */
public class LogDetails {

	private LogLevel level;
	private long timestamp;
	private String message;
	private String NDC;
	private String throwable;

	public LogDetails() {
		reset();
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public String getNDC() {
		return NDC;
	}

	public String getThrowable() {
		return throwable;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Restores the defaults: level ALL, timestamp 0, and null for every text field.
	 */
	public void reset() {
		this.level = LogLevel.ALL;
		this.timestamp = 0;
		this.message = null;
		NDC = null;
		throwable = null;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNDC(String ndc) {
		NDC = ndc;
	}

	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
