/*
 * Sends a text message by building an HTTP GET query on a configurable web service URL and reading
 * the reply. The constructor registers the username, secret password and URL settings, and
 * sendMessageText reads them again on each send. A send counts as successful only when the status
 * is 200 and some reply line contains "SENT"; every other outcome is logged and yields false.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Transport using BT SMS web service.
 * 
 */
public class BTSMSTransport extends PinsafeTransport {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(BTSMSTransport.class);

	/**
	 * Default for the "bturl" setting; the query string is appended to whatever URL is configured,
	 * so that URL must not already carry one.
	 */
	private final static String defaultURL = "http://203.0.113.2/smshttpget/smstx.aspx";

	public BTSMSTransport(String newModulName) {
		super(newModulName);
		logger.debugEntering();

		// All three settings are registered before super.registerConfig() is called.
		configGroup.registerString("btusername", "");
		configGroup.registerSecret("btpasswd");
		configGroup.registerString("bturl", defaultURL);
		super.registerConfig();

		logger.debugLeaving();
	}

	/**
	 * Name of the transport.
	 * 
	 * @return String containing name of the transport.
	 */
	@Override
	public String getName() {
		logger.debugEntering("BTSMSTransport", null);
		String name = "BTSMS";
		logger.debugLeaving(name);
		return name;
	}

	/**
	 * Send message via BT web service.
	 * 
	 * @param senderMSISDN
	 *            The destination number.
	 * @param recieverMSISDN
	 *            The text of the message to send.
	 * @param changeMessageFormat
	 *            Not used by this transport.
	 * @return Boolean indicating if the message has been sent successfully or
	 *         not.
	 */
	@Override
	protected boolean sendMessageText(String senderMSISDN, String recieverMSISDN, boolean changeMessageFormat) {
		boolean sentOK = false;
		logger.debugEntering(senderMSISDN, recieverMSISDN, changeMessageFormat);
		try {
			String btsmsurl = configGroup.getString("bturl");
			// Only one leading plus is removed, so "+4412345" is sent as "4412345".
			if (senderMSISDN.startsWith("+")) {
				senderMSISDN = senderMSISDN.substring(1);
			}

			// Each value is URL-encoded; senderMSISDN goes in "to" as the destination and
			// recieverMSISDN in "text" as the body, so "PIN 1 2" is sent as "PIN+1+2".
			btsmsurl = btsmsurl.concat("?usr=" + URLEncoder.encode(configGroup.getString("btusername"), "UTF8"));
			btsmsurl = btsmsurl.concat("&pwd=" + URLEncoder.encode(configGroup.getSecret("btpasswd"), "UTF8"));
			btsmsurl = btsmsurl.concat("&to=" + URLEncoder.encode(senderMSISDN, "UTF8"));
			btsmsurl = btsmsurl.concat("&text=" + URLEncoder.encode(recieverMSISDN, "UTF8"));
			URL url = new URL(btsmsurl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Encoding", "UTF-8");

			// getResponseCode performs the request; a non-200 status is logged with its message
			// and leaves sentOK false.
			int response = connection.getResponseCode();
			if (response != 200) {
				logger.warn("LOG_BT_FAIL", String.valueOf(response) + " " + connection.getResponseMessage());
			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String strings = br.readLine();
				String b = "";
				// Reading stops at the first line containing "SENT"; b keeps only the last line
				// read, so on failure just the final reply line is logged.
				while (strings != null && !sentOK) {
					b = strings;
					if (strings.contains("SENT")) {
						sentOK = true;
					}
					strings = br.readLine();
				}
				if (!sentOK) {
					logger.warn("LOG_BT_FAIL", b);
				}
				br.close();
			}
		} catch (Exception e) {
			// Any exception, whether from encoding, URL building or I/O, is logged and makes the
			// send fail.
			logger.warn("LOG_BT_FAIL", e);
			sentOK = false;
		}
		logger.debugLeaving(sentOK);
		return sentOK;
	}
}
