/*
 * Package-private checked exception that wraps another exception as its cause.
 */
package com.dalrevel.utility.http;

class ConnectionInitiationException extends Exception {
	public ConnectionInitiationException(Exception x) {
		super(x);
	}
}
