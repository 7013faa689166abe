/*
 * Sends one SMS by building an XML message with the account credentials, the text, the sender and
 * the recipient, then posting it URL-encoded as the data field of a form POST to the configured
 * url. The first line of the response decides whether the send succeeded. The constructor
 * registers the settings that sendMessageText reads back from configGroup, and failures are logged
 * and returned as false rather than thrown.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Transport to interface with ValueFirst bulk SMS messaging service.
 */
public class ValueFirstTransport extends AbstractPINsafeTransport {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ValueFirstTransport.class);

	/**
	 * The password is registered as an encrypted setting and is read back with getEncrypted when a
	 * message is built.
	 */
	public ValueFirstTransport(String name) {
		super(name);
		configGroup.registerString("username", "");
		configGroup.registerEncrypted("password");
		configGroup.registerString("from", "PINsafe");
		configGroup.registerString("fromcdma", "");
		configGroup.registerString("url", "http://s4.myvaluefirst.com/psms/servlet/psms.Eservice2");
		super.registerConfig();
	}

	public String getName() {
		return "valuefirst";
	}

	protected boolean sendMessageText(String dest, String message, boolean alert) {
		boolean messageSent = false;
		try {
			String fromSetting;
			// Destinations beginning with 9192 or 9193 use the fromcdma sender, and every other
			// number uses from; for example, 919312345678 takes fromcdma.
			if (dest.startsWith("9192") || dest.startsWith("9193")) {
				fromSetting = configGroup.getString("fromcdma");
			} else {
				fromSetting = configGroup.getString("from");
			}
			Element root = new Element("MESSAGE");
			root.addContent(new Element("USER",
				new String[][]{
					{"USERNAME", configGroup.getString("username")},
					{"PASSWORD", configGroup.getEncrypted("password")}
				}));
			root.addContent(new Element("SMS",
				new String[][]{
					{"UDH", "0"},
					{"CODING", "1"},
					{"TEXT", message},
					{"PROPERTY", ""},
					{"ID", "1"}
				}).addContent(new Element("ADDRESS",
					new String[][]{
						{"FROM", fromSetting},
						{"TO", dest},
						{"SEQ", "1"}
					})));
			HttpURLConnection urlConnection = (HttpURLConnection)new URL(configGroup.getString("url")).openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Encoding", "UTF-8");
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			try {
				out.writeBytes("action=send");
				// The XML is URL-encoded so it fits in a single form field. writeBytes keeps only
				// the low byte of each char, which causes no loss here because URLEncoder output
				// is ASCII.
				out.writeBytes("&data=" + URLEncoder.encode(root.toXML("1.0", "ISO-8859-1"), "UTF8"));
				out.flush();
			} finally {
				out.close();
			}
			// A status other than 200 is logged with its code and message and leaves messageSent
			// false.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				logger.warn("LOG_VALUEFIRST_FAIL",
					String.valueOf(responseCode) + " " + urlConnection.getResponseMessage());
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				try {
					String responseMessage = in.readLine();
					// Only the first line is examined: a missing line or one containing ERROR
					// counts as a failure, and anything else counts as success.
					if (responseMessage == null || responseMessage.indexOf("ERROR") != -1) {
						messageSent = false;
						if (responseMessage != null) {
							// Logs the text between CODE=" and the next quote; for example,
							// CODE="42" logs 42.
							int errorIdx = responseMessage.indexOf("CODE=\"");
							if (errorIdx != -1) {
								errorIdx += "CODE=\"".length();
								int end = responseMessage.indexOf("\"", errorIdx);
								logger.warn("LOG_VALUEFIRST_FAIL", responseMessage.substring(errorIdx, end));
							}
						}
					} else {
						messageSent = true;
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			logger.warn("LOG_VALUEFIRST_FAIL", e);
			return false;
		}
		return messageSent;
	}
}
