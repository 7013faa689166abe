/*
 * Subclass that calls the parent constructor with true; getDefault builds a fresh instance on each
 * call.
 */
package com.dalrevel.utility.ssl;

public class SelfSignedSSLSocketFactory extends SwivelSSLSocketFactory {

	public static SelfSignedSSLSocketFactory getDefault() {
		return new SelfSignedSSLSocketFactory();
	}

	public SelfSignedSSLSocketFactory() {
		super(true);
	}

}
