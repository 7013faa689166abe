/*
 * Performs hostname checks by handing each one to the JVM's default HTTPS hostname verifier.
 */
package com.dalrevel.pinsafe.server.user;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DummyHostnameVerifier implements HostnameVerifier {
	/**
	 * Captured once when the class loads, so later changes to the JVM default are not picked up
	 * here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
