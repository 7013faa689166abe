/*
 * Sends one SMS by posting a URL-encoded form to a fixed HTTP gateway endpoint. The constructor
 * registers the user name, the secret password, the sender name and a "link" choice, and then
 * calls registerConfig on the parent. sendMessageText reads those settings each time it sends. It
 * returns true only when the HTTP status is 200 and the first body line contains "200". Any other
 * outcome is logged and returns false.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class MacrokioskTransport extends PinsafeTransport {

	private static final PINsafeLogger logger = PINsafeLogger
			.getLogger(MacrokioskTransport.class);

	private static final String serviceURL = "http://202.9.104.108/bulksms/pbsgen.aspx";
	/**
	 * These are the only values the "link" choice accepts, and the chosen one is sent unencoded as
	 * the link field.
	 */
	private static final String[] linkOptions = {"0", "1", "8", "10"};

	private ConfigurationChoice linkChoice;

	public MacrokioskTransport(String name) {
		super(name);

		logger.debugEntering(name);
		// The user name defaults to empty and the sender to "PINsafe". All keys and choice options
		// are added before registerConfig on the parent runs.
		configGroup.registerString("user", new String());
		configGroup.registerSecret("pass");
		configGroup.registerString("from", "PINsafe");
		linkChoice = configGroup.getChoice("link");
		linkChoice.registerOptions(linkOptions);
		super.registerConfig();
		logger.debugLeaving();
	}

	@Override
	public String getName() {
		logger.debugEntering();

		// The same name is returned whatever name the constructor was given.
		String name = "macrokiosk";

		logger.debugLeaving(name);
		return name;
	}

	@Override
	protected boolean sendMessageText(String recipient, String message,
			boolean available) {

		boolean result = false;

		logger.debugEntering(recipient, message, available);
		HttpURLConnection con = null;
		DataOutputStream request = null;
		BufferedReader in = null;
		try {
			URL url = new URL(serviceURL);

			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");

			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Encoding", "UTF-8");

			request = new DataOutputStream(con
					.getOutputStream());

			// Each value is URL-encoded so that a '&' or '=' in the password or text cannot split
			// the form. writeBytes keeps every character because the encoded output is ASCII.
			request.writeBytes("user="
					+ URLEncoder.encode(configGroup.getString("user"), "UTF8"));
			request.writeBytes("&pass="
					+ URLEncoder.encode(configGroup.getSecret("pass"), "UTF8"));
			request.writeBytes("&to=" + URLEncoder.encode(recipient, "UTF8"));
			request.writeBytes("&from="
					+ URLEncoder.encode(configGroup.getString("from"), "UTF8"));
			request.writeBytes("&text=" + URLEncoder.encode(message, "UTF8"));
			request.writeBytes("&type=0");
			request.writeBytes("&link=" + linkChoice.getValue());

			request.flush();
			// The request is closed before getResponseCode, which then receives the gateway's
			// reply to the finished body.
			request.close();

			int responseCode = con.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				logger.warn("LOG_MACROKIOSK_FAIL", String.valueOf(responseCode)
						+ " " + con.getResponseMessage());
			} else {
				in = new BufferedReader(new InputStreamReader(con
						.getInputStream()));

				// Only the first line is checked. A line "200" or "status 200 sent" counts as
				// success, and an empty body leaves false with no warning.
				String response = in.readLine();
				if (response != null) {
					if (response.contains("200")) {
						result = true;
					} else {
						logger.warn("LOG_MACROKIOSK_FAIL", response);
					}
				}

				in.close();
			}
		} catch (Exception e) {

			// This catches any exception, including connection and encoding failures.
			logger.warn("LOG_MACROKIOSK_FAIL", e);

			result = false;
			if (con != null) {
				con.disconnect();
			}
		} finally {
			// closeQuietly ignores null and closing streams a second time, so streams closed in
			// the try block are handled here too.
			IOUtils.closeQuietly(request);
			IOUtils.closeQuietly(in);
		}

		logger.debugLeaving(result);
		return result;
	}
}
