package com.dalrevel.utility.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A TrustManager that accepts any certificates.
 */
public class DummyTrustManager
	implements X509TrustManager
{
	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], String)
	 */
	public void checkClientTrusted( X509Certificate[] chain, String authType )
	{
		// Accept all client certificates.
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], String)
	 */
	public void checkServerTrusted( X509Certificate[] chain, String authType )
	{
		// Accept all server certificates.
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[ 0 ];
	}
}
