package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * An SMS Transport for SMS messages routed through Goyya.
 */
public class GoyyaTransport extends AbstractHttpGetTransport {
	private static final String T_GOYYA_URL = "url";
	private static final String DEFAULT_URL = "https://gate1.goyyamobile.com/sms/sendsms.asp";
	private static final String T_SENDER = "sender";
	private static final String T_USER_ID = "userid";
	private static final String H_PASSWORD = "password";
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(GoyyaTransport.class);
	/**
	 * Shared by every send on this instance; each send overwrites all six keys, so nothing from an
	 * earlier message is left behind.
	 */
	private final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	/**
	 * A transport capable of sending SMS messages via Goyya.
	 * 
	 * @param identifier
	 *            string identifier
	 */
	public GoyyaTransport(final String identifier) {
		// Call the parent constructor.
		super(identifier);

		// Create and add the configuration fields for this transport.
		configGroup.registerString(T_GOYYA_URL, DEFAULT_URL);
		configGroup.registerString(T_USER_ID, "");
		// Stored encrypted and read back with getEncrypted when sending.
		configGroup.registerEncrypted(H_PASSWORD);
		configGroup.registerString(T_SENDER, "");
		// Call register for any common fields between this type of transport.
		super.registerConfig();
	}

	@Override
	public String getName() {
		return "goyya";
	}

	@Override
	protected boolean sendMessageText(final String destination, final String text, final boolean alert) {
		attrs.put("sender", configGroup.getString(T_SENDER));
		attrs.put("id", configGroup.getString(T_USER_ID));
		attrs.put("pw", configGroup.getEncrypted(H_PASSWORD));
		attrs.put("msgtype", "t");
		// The destination is sent as given, without formatDestination.
		attrs.put("receiver", destination);
		attrs.put("msg", text);
		final String url = configGroup.getString(T_GOYYA_URL);
	      if ( sendMessage(url, attrs))
	        {
	            final String res = getResponse();
	            // The response body is only logged here.
	            logger.info("TRANSPORT_GOYYA_RESPONSE", res);
                return true;
	        }

		return false;
	}
}
