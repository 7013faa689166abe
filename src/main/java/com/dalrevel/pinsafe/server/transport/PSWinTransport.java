/*
 * Sends each text as one form-encoded HTTP POST to the gateway URL held in config, with the user,
 * encrypted password and sender name also read from config. The store and replace flags choose
 * extra form fields. A send counts as successful only when the reply is HTTP 200 and its second
 * line is exactly "OK"; every other outcome logs a warning or returns false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Transport class for the PsWin gateway
 * 
 */
public class PSWinTransport extends AbstractPINsafeTransport {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PSWinTransport.class);

	private static final String secureURL = "https://secure.pswin.com/http4sms2/send.aspx";

	private static final String T_PSWIN_URL = "url";

	public PSWinTransport(String identifier) {
		super(identifier);
		configGroup.registerString(T_PSWIN_URL, secureURL);
		configGroup.registerString("usr", "");
		configGroup.registerEncrypted("pwd");
		configGroup.registerString("from", "PINsafe");
		configGroup.registerBoolean("pswinreplace", true);
		configGroup.registerBoolean("smsstore", true);

		// Runs after the transport's own keys are registered above.
		super.registerConfig();
	}

	@Override
	public String getName() {
		return "pswin";
	}

	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert) {
		boolean result = false;
		boolean overwrite = configGroup.getBoolean("pswinreplace");
		boolean store = configGroup.getBoolean("smsstore");
		try {

			String sUrl = configGroup.getString(T_PSWIN_URL);
			URL url = new URL(sUrl);

			// Every "+" becomes a space and one leading "0" becomes a space, then trim drops the
			// spaces at the ends: "+4712345678" gives "4712345678", and "0047..." gives "047...".
			if (destination.contains("+"))
				destination = destination.replace("+", " ");
			if (destination.startsWith("0"))
				destination = destination.replaceFirst("0", " ");
			destination = destination.trim();

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Encoding", "UTF-8");
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());

			out.writeBytes("USER=" + URLEncoder.encode(configGroup.getString("usr"), "UTF8"));
			out.writeBytes("&PW=" + URLEncoder.encode(configGroup.getEncrypted("pwd"), "UTF8"));
			out.writeBytes("&SND=" + URLEncoder.encode(configGroup.getString("from"), "UTF8"));
			// The store flag only picks between CLASS=1 and CLASS=0.
			if (store) {
				out.writeBytes("&CLASS=1");
			} else {
				out.writeBytes("&CLASS=0");
			}
			// REPLACE is left out when pswinreplace is false; otherwise alerts send 1 and other
			// texts send 2.
			if (overwrite) {
				if (alert) {
					out.writeBytes("&REPLACE=1");
				} else {
					out.writeBytes("&REPLACE=2");
				}
			}
			out.writeBytes("&RCV=" + URLEncoder.encode(destination, "UTF8"));
			out.writeBytes("&TXT=" + URLEncoder.encode(text, "UTF8"));

			out.flush();
			out.close();

			int httpResponseCode = conn.getResponseCode();

			if (httpResponseCode != 200) {
				LOGGER.warn("LOG_PSWIN_FAIL", String.valueOf(httpResponseCode) + " " + conn.getResponseMessage());
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try {
					// The first reply line is skipped and only the second is checked; a reply of
					// fewer than two lines leaves the result false without a log entry.
					in.readLine();
					String response = in.readLine();
					if (response != null) {
						if (response.contentEquals("OK")) {
							result = true;
						} else {
							LOGGER.warn("LOG_PSWIN_FAIL", response);
							result = false;
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException x) {
			LOGGER.warn("LOG_PSWIN_FAIL", x);
			result = false;
		}

		return result;
	}
}
