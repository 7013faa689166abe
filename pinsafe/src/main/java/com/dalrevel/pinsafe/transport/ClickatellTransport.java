package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Properties;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsTextMessage;

/**
 * Interface to the clickatell service.
 * 
 */
public class ClickatellTransport extends PinsafeTransport {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ClickatellTransport.class);
	private static final String[] encodingOptions = { "GSM", "UCS2" };
	ConfigurationChoice encodingChoice;

	public ClickatellTransport(String newModuleName) {
		super(newModuleName);

		logger.debugEntering();

		configGroup.registerString("username", "");
		configGroup.registerSecret("password");
		configGroup.registerString("apiid", "");

		encodingChoice = configGroup.getChoice("encoding");
		encodingChoice.registerOptions(encodingOptions);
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
		logger.debugEntering("getName", null);
		String name = "clickatell";
		logger.debugLeaving(name);
		return name;
	}

	/**
	 * Send the message via clickatell.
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

		String username = configGroup.getString("username");
		String password = configGroup.getSecret("password");
		String apiId = configGroup.getString("apiid");
		int encoding;
		if (encodingChoice.getValue().equals("GSM")) {
			encoding = 0;
		} else {
			encoding = 2;
		}

		Properties props = new Properties();
		props.put("smsj.clickatell.username", username);
		props.put("smsj.clickatell.password", password);
		props.put("smsj.clickatell.apiid", apiId);
		org.marre.sms.transport.clickatell.ClickatellTransport transport = new org.marre.sms.transport.clickatell.ClickatellTransport();
		try {
			transport.init(props);
			transport.connect();
			SmsTextMessage message;
			// message class 1
			message = new SmsTextMessage(recieverMSISDN, encoding, (byte) 1);

			transport.send(message, new SmsAddress(senderMSISDN), null);
			sentOK = true;
		} catch (Exception e) {
			logger.warn("LOG_CLICKATELL_FAIL", e);
		} finally {
			try {
				transport.disconnect();
			} catch (Exception e) {
			}
		}

		logger.debugLeaving(sentOK);
		return sentOK;
	}
}
