/*
 * Sends one SMS by posting a URL-encoded form to the gateway over http or https, as chosen by the
 * "protocol" setting. The constructor registers the user, the secret password, the sender and that
 * choice before calling registerConfig on the parent. sendMessageText normalises the recipient
 * number and writes the form. It returns true only when the status is 200 and the second body line
 * is exactly "OK". Failures and exceptions are logged and return false.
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

public class PSWinTransport extends PinsafeTransport {

	private static final PINsafeLogger logger = PINsafeLogger
			.getLogger(PSWinTransport.class);

	private static final String standardURL = "http://sms.pswin.com/http4sms/send.asp";
	private static final String secureURL = "https://secure.pswin.com/http4sms/send.asp";

	/**
	 * Any value other than "http" selects the https URL.
	 */
	private static final String[] protocolOptions = {"http", "https"};

	private ConfigurationChoice protocolChoice;

	public PSWinTransport(String name) {
		super(name);

		logger.debugEntering();
		// User defaults to empty and sender to "PINsafe". All keys are added before the parent
		// registers the configuration.
		configGroup.registerString("usr", new String());
		configGroup.registerSecret("pwd");
		configGroup.registerString("from", "PINsafe");
		protocolChoice = configGroup.getChoice("protocol");
		protocolChoice.registerOptions(protocolOptions);
		super.registerConfig();
		logger.debugLeaving();
	}

	@Override
	public String getName() {
		logger.debugEntering("PSWinTransport", null);

		String name = "pswin";

		logger.debugLeaving(name);
		return name;
	}

	@Override
	protected boolean sendMessageText(String recipient, String message,
			boolean available) {

		boolean result = false;

		logger.debugEntering(recipient, message, available);
		try {
			// protocolChoice is read on each send, so a changed setting applies to the next
			// message.
			URL url = protocolChoice.getValue().equals("http") ?
				new URL(standardURL) :
				new URL(secureURL);

			// Blank out any '+' and a leading '0', then trim the number
			if (recipient.contains("+")) {
				recipient = recipient.replace("+", " ");
			}
			// "+447700900123" becomes "447700900123", and "07700900123" becomes "7700900123". For
			// "+0441", the '+' turns into a space, so the zero is no longer leading and is kept as
			// "0441". Spaces inside the number stay.
			if (recipient.startsWith("0")) {
				recipient = recipient.replaceFirst("0", " ");
			}
			recipient = recipient.trim();

			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");

			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Encoding", "UTF-8");

			DataOutputStream request = new DataOutputStream(con
					.getOutputStream());
			try {
				request.writeBytes("USER="
						+ URLEncoder.encode(configGroup.getString("usr"), "UTF8"));
				request.writeBytes("&PW="
						+ URLEncoder.encode(configGroup.getSecret("pwd"), "UTF8"));
				request.writeBytes("&SND="
						+ URLEncoder.encode(configGroup.getString("from"), "UTF8"));
				request.writeBytes("&CLASS=0");
				// After the normalisation above, the recipient is appended as it stands rather
				// than URL-encoded.
				request.writeBytes("&RCV=" + recipient);
				request.writeBytes("&TXT=" + URLEncoder.encode(message, "UTF8"));

				request.flush();
			} finally {
				// The stream is closed even if a write throws. The exception then reaches the
				// outer catch.
				request.close();
			}

			int responseCode = con.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				logger.warn("LOG_PSWIN_FAIL", String.valueOf(responseCode)
						+ " " + con.getResponseMessage());
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(con
						.getInputStream()));
				try {
					// The status is on the second line of the response
					String response = in.readLine();
					response = in.readLine();
					if (response != null) {
						// contentEquals needs exactly "OK", so "ok" or "OK " fails. A body with
						// fewer than two lines leaves false with no warning.
						if (response.contentEquals("OK")) {
							result = true;
						} else {
							logger.warn("LOG_PSWIN_FAIL", response);

							result = false;
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {

			// This handles any exception, including connection, URL and read failures.
			logger.warn("LOG_PSWIN_FAIL", e);

			result = false;
		}

		logger.debugLeaving(result);
		return result;
	}
}
