/*
 * Sends message text to a local HTTP inbox as dest and message parameters, and treats a reply
 * containing received as delivered. The constructor registers the inbox URL plus a set of message
 * templates and layout options before calling registerConfig. Prompts for a response are sent as
 * ordinary alert text through the same path.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;

import java.util.LinkedHashMap;

public class TestHarnessTransport extends AbstractOneTouchTransport {
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(TestHarnessTransport.class);

	private static final String URL = "http://localhost:8080/testHarness/inbox";
	
	/**
	 * Config key for the inbox URL; the URL constant above is registered under it and read back on
	 * every send.
	 */
	private static final String TEST_URL = "testurl";

	/**
	 * Create a new instance.
	 * 
	 * @param identifier
	 *          identifier for this transport.
	 */
	public TestHarnessTransport(String identifier) {
		super(identifier);

		configGroup.registerString(TEST_URL, URL);
		// Templates use %NAME placeholders between colon-separated labels. They are only
		// registered here and not read by this class.
		configGroup.registerString("credentialsmsg", "credentials:password:%PASSWORD:PIN:%PIN:");			
		configGroup.registerString("sendprovisioncode", "provision:%URL_SETTINGS%SITE_ID\nProvision code: %CODE:");
		configGroup.registerString("codesheader", "otc%OTC:");
		configGroup.registerString("stringsheader", "secstring:%STRING:");
		// These options default to false and an empty delimiter.
		configGroup.registerBoolean("stringheader", false);
		configGroup.registerString("stringdelimiter", "");
		configGroup.registerBoolean("verticalstrings", false);
		configGroup.registerString("pinexpirymsg", "pinexpire:%DAYS:");
		configGroup.registerString("pinchangerequiredmsg", "pinchange:");
		configGroup.registerString("pinchangedmsg", "pinchanged:%TIME:%DATE:");
		configGroup.registerString("accountlockedmsg", "locked:");
		configGroup.registerString("accountunlockedmsg", "unlocked:");
		configGroup.registerString("accountinactivemsg", "inactive:");
		configGroup.registerString("accountlockedwarning", "inactivein:%DAYS:");
		configGroup.registerString("quickprovisionmsg", "quickprovision:%URL_COMPLETE%SITE_ID/%NAME/%CODE:");
      configGroup.registerString("manualprovisionmsg", "manualprovion:%SITE_ID\nTo get the server settings, click here: %URL_SETTINGS%SITE_ID\nProvision code: %CODE\nTo provision your device, click here: %URL_PROVISION%CODE");
      configGroup.registerString("resetmsg", "rest:%CODE");
      configGroup.registerString("devicemsg", "A new PositiveID device has been allocated for you, registration key: %KEY");
		super.registerConfig();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#getName()
	 */
	public String getName() {
		return "testharness";
	}

	protected boolean sendMessageText(String destination, String text, boolean alert) {
		// Copies the configured URL on each send, so a changed setting applies to the next
		// message.
		String url = new String(configGroup.getString(TEST_URL));

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("dest", destination);

		params.put("message", text);

		if (sendMessage(url, params)) {
			// Check response for a positive result.
			String res = this.getResponse();

			// Success needs both a successful HTTP send and a reply containing received. A reply
			// of message received passes, while OK fails and is logged together with the reply.
			if (!res.contains("received")) {
				logger.warn("TEST_ERROR " + res);

				return false;
			}

			return true;
		}
		// Reached only when the HTTP send itself fails.
		logger.warn("TEST_TRANSPORT_ERROR");

		return false;
	}
	
	public boolean sendPromptForResponse(PromptForResponseMessage msg) {
		// No inbound messaging on the test harness transport: the prompt is sent
		// as plain text and no response is awaited.
		sendMessageText(msg.getDestination(), msg.getMessageText(), true);
		// Returns false whether or not the send succeeded.
		return false;
	}
}
