/*
 * Checked exception whose four constructors pass an optional message and cause unchanged to
 * Exception, so callers must catch or declare it.
 */
package com.dalrevel.pinsafe.server.user.database;

public class DatabaseException extends Exception {
	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
