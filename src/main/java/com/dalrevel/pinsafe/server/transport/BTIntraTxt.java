/*
 * Sends SMS messages by issuing an HTTP request through AbstractHttpTransport.sendMessage to a
 * configurable URL. The parameters come from this transport's configuration group, and the send
 * counts as successful only if the response text contains "OK". The constructor registers default
 * settings before calling registerConfig.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class BTIntraTxt extends AbstractHttpTransport {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(BTIntraTxt.class);

	private static final String URL = "http://www.sms.bt.co.uk/sms/send";

	private static final String T_BTXT_TRANSPORT_FROM = "btxfrom";
	private static final String T_BTXT_TRANSPORT_URL = "btxturl";
	private static final String T_BTXT_TRANSPORT_USER = "btxtuser";
	private static final String H_BTXT_TRANSPORT_PASSWORD = "btxtpass";
	private static final String B_BTXT_FLASH = "btxtflash";

	/**
	 * Create a new BTIntra text transport.
	 * 
	 * @param id
	 */
	public BTIntraTxt(String id) {
		super(id);

		// Setup default configuration
		configGroup.registerString(T_BTXT_TRANSPORT_URL, URL);
		configGroup.registerString(T_BTXT_TRANSPORT_USER, "");
		configGroup.registerEncrypted(H_BTXT_TRANSPORT_PASSWORD);
		configGroup.registerString(T_BTXT_TRANSPORT_FROM, "");
		configGroup.registerBoolean(B_BTXT_FLASH, false);

		super.registerConfig();
	}

	@Override
	public String getName() {
		return "btintratxt";
	}

	/**
	 * Removes every non-digit character from a destination number.
	 * 
	 * @param destination
	 *            A destination number.
	 * @return The cleaned up number.
	 */
	protected String removeNonDigits(String destination) {
		// For example, "+1 555-0100" becomes "15550100".
		return destination.replaceAll("[^0-9]", "");
	}

	@Override
	protected boolean sendMessageText(String number, String messageText, boolean alert) {
		// Build the request parameters
		String paramStart = new String(configGroup.getString(T_BTXT_TRANSPORT_URL));
		// A LinkedHashMap keeps the parameters in the order they are put, so sendMessage receives
		// them in that order.
		LinkedHashMap<String, String> messageFormatMap = new LinkedHashMap<String, String>();
		messageFormatMap.put("user", configGroup.getString(T_BTXT_TRANSPORT_USER));
		messageFormatMap.put("pass", configGroup.getEncrypted(H_BTXT_TRANSPORT_PASSWORD));
		messageFormatMap.put("number", removeNonDigits(number));
		messageFormatMap.put("message", messageText);
		messageFormatMap.put("long", "yes");
		messageFormatMap.put("plain", "yes");
		messageFormatMap.put("originator", configGroup.getString(T_BTXT_TRANSPORT_FROM));
		// The flash parameter is only added when enabled; otherwise it is left out rather than
		// sent as "no".
		if (configGroup.getBoolean(B_BTXT_FLASH)) {
			messageFormatMap.put("flash", "yes");
		}

		// If sendMessage fails, false is returned here without logging.
		if (sendMessage(paramStart, messageFormatMap)) {
			String message = getResponse();
			// This is a substring test, so any response containing "OK" anywhere counts as
			// success.
			if (message.contains("OK")) {
				return true;
			}
			logger.error("BTINTRATXT_ERROR " + message);

		}
		return false;
	}

}
