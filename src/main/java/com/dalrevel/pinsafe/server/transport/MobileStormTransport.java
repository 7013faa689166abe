/*
 * Sends SMS text through the inherited HTTP GET helper to a configurable endpoint, passing the
 * client id, access key, phone number and body as parameters. A send succeeds only when the helper
 * reports success and its stored response contains "success".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class MobileStormTransport extends AbstractHttpGetTransport {

	private static final String T_MOBILESTORM_URL="mobilestormurl";
	private static final String T_MOBILESTORM_ID="mobilestormclientid";
	private static final String H_MOBILESTORM_KEY="mobilestormkey";

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(MobileStormTransport.class);	
	
	
	/**
	 * Constructor
	 * @param location The transport identifier.
	 */
	public MobileStormTransport (String location) {
		super(location);

		configGroup.registerString(T_MOBILESTORM_URL, "http://services.stun1.com/2waySMS/");
		configGroup.registerString(T_MOBILESTORM_ID,"");
		configGroup.registerEncrypted(H_MOBILESTORM_KEY);
		
		super.registerConfig();
	}
	
	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert) {
		// A LinkedHashMap keeps the parameters in the order they are put here when iterated.
		LinkedHashMap<String,String> parameters = new LinkedHashMap<String,String>();
		parameters.put("clientid", configGroup.getString(T_MOBILESTORM_ID));
		parameters.put("accesskey", configGroup.getEncrypted(H_MOBILESTORM_KEY));
		parameters.put("cellphonenumber",destination);
		parameters.put("body", text);
	
		String url = configGroup.getString(T_MOBILESTORM_URL);

		if (this.sendMessage(url, parameters))
		{
			String res = this.getResponse();
			// Any occurrence of "success" in the response counts; otherwise the response is
			// appended directly to the log key string.
			if (res.contains("success"))
				return true;
			else {logger.warn("MOBILE_STORM_ERROR" +res);
			return false;
			}
		}
		// Reached when sendMessage reports failure; nothing is logged here.
		return false;
	}
   /**
	 * Returns the transport name (as declared in the product).
	 * @return The transport name.
	 */	
	@Override
	public String getName() {
		return "mobilestorm";
	}
}
