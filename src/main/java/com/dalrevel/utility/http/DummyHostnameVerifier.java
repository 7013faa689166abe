package com.dalrevel.utility.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * An HostnameVerifier that verifies any host.
 */
public class DummyHostnameVerifier
	implements HostnameVerifier
{
	/**
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify( String hostname, SSLSession session )
	{
		// Accept any host name.
		return true;
	}
}
