package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * The Class PmangTransport sends SMS messages through the Pmang SMS platform.
 * 
 */
public class PmangTransport extends AbstractHttpGetTransport {

	/** The logger for this class. */
	private static PINsafeLogger logger = PINsafeLogger
			.getLogger(PmangTransport.class);

	/** The Constant DEFAULT_URL. */
	private static final String DEFAULT_URL = "http://gmssms.pmang.com/mobile_sms.nwz";

	/** The Constant SENDER_FIELD. */
	private static final String SENDER_FIELD = "fphone";

	/** The Constant DESTINATION_FIELD. */
	private static final String DESTINATION_FIELD = "tphone";

	/** The Constant MESSAGE_FIELD. */
	private static final String MESSAGE_FIELD = "msg";

	/** The Constant UTF8. */
	private static final String UTF8 = "UTF8";

	/** The Constant T_PMANG_URL. */
	private static final String T_PMANG_URL = "url";

	/** The Constant T_PMANG_SENDER. */
	private static final String T_PMANG_SENDER = "senderphone";

	/** The Constant T_PMANG_ENCODING. */
	private static final String T_PMANG_ENCODING = "encoding";

	/**
	 * The constructor registers the URL, sender phone and encoding
	 * configuration items.
	 *
	 * @param identifier the instance identifier to be used within this class
	 */
	public PmangTransport(String identifier) {

		super(identifier);

		configGroup.registerString(T_PMANG_URL, DEFAULT_URL);
		configGroup.registerString(T_PMANG_SENDER, "");
		configGroup.registerString(T_PMANG_ENCODING, UTF8);

		super.registerConfig();

	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#getName()
	 */
	@Override
	public String getName() {
		return "pmang";
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.transport.AbstractHttpGetTransport#sendMessageText(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert) {

		String encoding;

		// A new map for each call keeps the query order fphone, tphone, msg.
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String encodedString;
		String response;

		params.put(SENDER_FIELD, configGroup.getString(T_PMANG_SENDER));

		// Turning '+' into a space and trimming drops a leading plus, e.g. "+441234" becomes
		// "441234". A '+' inside the number becomes an inner space that trim leaves in place.
		destination = destination.replace('+', ' ');
		destination = destination.trim();

		params.put(DESTINATION_FIELD, destination);

		try {
			encoding = configGroup.getString(T_PMANG_ENCODING);
			// The text is encoded in the configured charset and then Base64-encoded. "hi" gives
			// bytes 0x68 0x69, which become "aGk=".
			byte[] bytes = text.getBytes(encoding);
			byte[] encoded = Base64.encodeBase64(bytes);
			encodedString = new String(encoded, encoding);
			params.put(MESSAGE_FIELD, encodedString);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UNSUPPORTED_ENCODING", configGroup
					.getString(T_PMANG_ENCODING));
			try {
				encoding = UTF8;
				byte[] bytes = text.getBytes(encoding);
				byte[] encoded = Base64.encodeBase64(bytes);
				encodedString = new String(encoded, encoding);
				params.put(MESSAGE_FIELD, encodedString);
			} catch (UnsupportedEncodingException e1) {
				logger.error("ENCODING_EXCEPTION", e1);
				return false;
			}
		}

		if (sendMessage(configGroup.getString(T_PMANG_URL), params)) {

			response = getResponse();

			if (response == null || "".equals(response)) {
				logger.warn("PMANG_RESPONSE", "");
				return false;
			}

			// Only a response starting with "100" counts as delivered. A null or empty response
			// also fails.
			if (!response.startsWith("100")) {
				logger.warn("PMANG_RESPONSE", response);
				return false;
			}

			logger.info("PMANG_RESPONSE", response);
			return true;

		}

		return false;

	}

}
