/*
 * Sends one HTTP GET or POST at a time to a fixed server base and keeps the outcome of the last
 * call in fields. Subclasses queue query parameters with addParameter, then call get or post. Both
 * go through execute, which builds the URL, sets up TLS and timeouts, lets the Method constant
 * write any body, and reads the response. Callers then read requestSucceeded, getError,
 * getResponse, getResponseBytes, getResponseCode and getResponseTime; each new call overwrites
 * these, and the parameter list is cleared afterwards whether the call succeeded or not.
 */
package com.dalrevel.utility.http;

import com.dalrevel.utility.ssl.DummyHostnameVerifier;
import com.dalrevel.utility.ssl.SwivelSSLSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {

	/**
	 * Each constant prepares an already opened connection before the response is requested; GET
	 * relies on the connection's defaults.
	 */
	enum Method {
		GET {
			void initiate(HttpURLConnection c, String request) {
				// Nothing to do
			}
		},
		POST {
			void initiate(HttpURLConnection c, String request) throws ConnectionInitiationException {
				try {
					// The whole request string is form-encoded as a single value, so any '=' or
					// '&' it contains is escaped rather than read as a field separator.
					String data = URLEncoder.encode(request, "UTF8");

					c.setDoOutput(true);
					c.setUseCaches(false);
					c.setRequestMethod("POST");

					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.setRequestProperty("Content-Encoding", "UTF-8");
					// The length is counted in characters, which matches the byte count because
					// URL encoding leaves only ASCII characters.
					c.setRequestProperty("Content-Length", Integer.toString(data.length()));

					DataOutputStream out = new DataOutputStream(c.getOutputStream());
					out.writeBytes(data);
					out.flush();
					out.close();
				} catch (IOException x) {
					throw new ConnectionInitiationException(x);
				}
			}
		};

		abstract void initiate(HttpURLConnection connection, String request) throws ConnectionInitiationException;
	}

	/**
	 * Entries are stored already joined as name=value, in insertion order.
	 */
	private Vector<String> parameters = new Vector<String>();
	private byte[] responseBytes;
	private int responseCode;
	private long responseTime;
	private String server;

	private String url;

	/**
	 * Defaults to true, and is read on each https request to pick the socket factory and to decide
	 * whether to install the hostname verifier.
	 */
	private boolean ignoreCertErrors = true;
	public boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}
	public void setIgnoreCertErrors(boolean acceptSelfSigned) {
		this.ignoreCertErrors = acceptSelfSigned;
	}

	private String protocolProperty;
	protected void setProtocolProperty(String value) {
		protocolProperty = value;
	}

	/**
	 * Milliseconds; zero or a negative value leaves the connection's own timeouts untouched.
	 */
	private int connectionTimeout = 0;

	public HttpRequest(String server) {
		this(server, null);
	}

	protected HttpRequest(String server, String protocolProperty) {
		this.server = server;
		setProtocolProperty(protocolProperty);
	}

	protected void addParameter(String name, String value) {
		parameters.add(name + "=" + value);
	}

	private String buildUrl(
			String path) {

		String q;
		if (parameters.size() > 0) {

			StringBuffer b = new StringBuffer();
			// Every entry is prefixed with '&': with entries a=1 and b=2 the buffer becomes
			// &a=1&b=2, the insert gives &?a=1&b=2, and substring drops the leading & to yield
			// ?a=1&b=2.
			for (int i = 0; i < parameters.size(); b.append("&").append(parameters.get(i++)));
			q = b.insert(1, "?").substring(1);

		} else {

			q = "";

		}

		// Only spaces in the query are escaped, as %20; the path is appended as given, after a '/'
		// that is added even if server already ends in one.
		return new StringBuffer(server).append("/").append(path).append(escape(q)).toString();

	}

	private String escape(String s) {

		return s.replace(" ", "%20");

	}

	private boolean execute(Method method, String path, String request) {
		url = buildUrl(path);

		boolean ssl = false;
		// The scheme check ignores case, and it decides the cast below, which only holds for https
		// URLs.
		if (url.toLowerCase().startsWith("https")) {
			ssl = true;
		}

		try {
			// Clearing the previous outcome first means a failed call leaves responseBytes null
			// and a fresh error message.
			error = null;
			responseBytes = null;

			// Build connection
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (ssl) {
				HttpsURLConnection secureConn = (HttpsURLConnection)c;
				secureConn.setSSLSocketFactory(
					SwivelSSLSocketFactory.getInstanceFromProperties(protocolProperty, isIgnoreCertErrors())
				);

				if (isIgnoreCertErrors()) {
					secureConn.setHostnameVerifier(
							new DummyHostnameVerifier()
					);
				}

			}

			if (connectionTimeout > 0) {
				// Use the configured timeout for both connecting and reading
				c.setConnectTimeout(connectionTimeout);
				c.setReadTimeout(connectionTimeout);
			}

			method.initiate(c, request);

			// The timer starts after any POST body has been sent, so it covers waiting for the
			// status and reading the whole body.
			long before = System.nanoTime();
			responseCode = c.getResponseCode();
			// Only 200 counts as success; any other code, including other 2xx codes, is stored
			// with its reason phrase in error and no body is read.
			if (responseCode == 200) {
				byte[] buff = new byte[512];
				BufferedInputStream i = new BufferedInputStream(c.getInputStream());
				ByteArrayOutputStream o = new ByteArrayOutputStream();

				try {
					int n;
					// Reads in 512-byte chunks until read returns -1 at end of stream.
					while ((n = i.read(buff)) > 0) {
						o.write(buff, 0, n);
					}
				} finally {
					o.close();
					i.close();
				}

				responseTime = System.nanoTime() - before;
				responseBytes = o.toByteArray();

				return true;
			} else {
				error = responseCode + ": " + c.getResponseMessage();
			}
		} catch (ConnectionInitiationException x) {
			error = x.getLocalizedMessage();
		} catch (IOException x) {
			error = x.getLocalizedMessage();
		}

		return false;
	}

	protected boolean get(String path) {
		try {
			return execute(Method.GET, path, null);
		} finally {
			parameters.clear();
		}
	}

	private String error;

	public String getError() {
		return error;
	}

	/**
	 * Decodes the last body as UTF-8; null when the last call failed or none was made.
	 */
	public String getResponse() {
		try {
			if (responseBytes == null) {
				return null;
			} else {
				return new String(responseBytes, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public String getUrl() {
		return url;
	}

	protected boolean post(String path, String request) {
		try {
			return execute(Method.POST, path, request);
		} finally {
			parameters.clear();
		}
	}

	/**
	 * Also true before any request is made, since error starts as null.
	 */
	public boolean requestSucceeded() {
		return error == null;
	}

	public void setTimeout(int timeout) {
		connectionTimeout = timeout;
	}

}
