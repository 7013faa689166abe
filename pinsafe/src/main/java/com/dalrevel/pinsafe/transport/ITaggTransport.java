package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Transport using itagg SMS web service.
 * 
 */
public class ITaggTransport extends PinsafeTransport {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ITaggTransport.class);

	private final static String secureURL = "https://secure.itagg.com/smsg/sms.mes";
	private final static String standardURL = "http://www.itagg.com/smsg/sms.mes";

	private final static String[] protocolOptions = { "http", "https" };
	private final static String[] routeOptions = { "4", "7", "8" };

	private ConfigurationChoice protocolChoice;
	private ConfigurationChoice routeChoice;

	/**
	 * Create the itagg SMS service module.
	 * 
	 * @param moduleName
	 *            Name of this this module.
	 */
	public ITaggTransport(String moduleName) {
		super(moduleName);

		logger.debugEntering();

		configGroup.registerString("usr", "");
		configGroup.registerSecret("pwd");
		configGroup.registerString("from", "PINsafe");
		routeChoice = configGroup.getChoice("route");
		routeChoice.registerOptions(routeOptions);
		routeChoice.setDefault("7");

		protocolChoice = configGroup.getChoice("protocol");
		protocolChoice.registerOptions(protocolOptions);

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
		logger.debugEntering("ITaggTransport", null);
		String name = "itagg";
		logger.debugLeaving(name);
		return name;
	}

	/**
	 * Send message via iTagg.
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
			URL url;
			if (protocolChoice.getValue().equals("http")) {
				url = new URL(standardURL);
			} else {
				url = new URL(secureURL);
			}
			/*
			 * Remove any '+' and a leading '0' from the number.
			 */
			if (senderMSISDN.contains("+")) {
				senderMSISDN = senderMSISDN.replace("+", " ");
			}
			boolean nationalUKMobile = senderMSISDN.startsWith("07");
			if (senderMSISDN.startsWith("0")) {
				senderMSISDN = senderMSISDN.replaceFirst("0", " ");
			}
			senderMSISDN = senderMSISDN.trim();
			String routeValue = routeChoice.getValue();
			/*
			 * If route 8 is configured but the number is a UK mobile number,
			 * use route 7 instead
			 */
			if (routeValue.equals("8") && (senderMSISDN.startsWith("44") || nationalUKMobile)) {
				routeValue = "7";
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Encoding", "UTF-8");
			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes("usr=" + URLEncoder.encode(configGroup.getString("usr"), "UTF8"));
			output.writeBytes("&pwd=" + URLEncoder.encode(configGroup.getSecret("pwd"), "UTF8"));
			output.writeBytes("&from=" + URLEncoder.encode(configGroup.getString("from"), "UTF8"));
			output.writeBytes("&to=" + URLEncoder.encode(senderMSISDN, "UTF8"));
			output.writeBytes("&type=text");
			output.writeBytes("&route=" + routeValue);
			output.writeBytes("&txt=" + URLEncoder.encode(recieverMSISDN, "UTF8"));

			output.flush();
			output.close();
			int response = connection.getResponseCode();
			if (response != 200) {
				logger.warn("LOG_ITAGG_FAIL", String.valueOf(response) + " " + connection.getResponseMessage());
			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				try {
				// the result is on the second line
				br.readLine();
				String strings2 = br.readLine();
				if (strings2 != null) {
					String[] parts = strings2.split("\\|", 3);
					if (parts.length == 3) {
						if (parts[0].equals("0")) {
							sentOK = true;
						} else {
							logger.warn("LOG_ITAGG_FAIL", parts[0] + " " + parts[1]);
						}
					}
				}
				} finally {
					br.close();
				}
			}
		} catch (Exception e) {
			logger.warn("LOG_ITAGG_FAIL", e);
			sentOK = false;
		}
		logger.debugLeaving(sentOK);
		return sentOK;
	}
}
