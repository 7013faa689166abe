package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;

import java.util.LinkedHashMap;

/**
 * Outbound transport for Nexmo SMS gateway.
 */
public class NexmoSmsTransport extends AbstractHttpTransport
{

	/** Logging */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(NexmoSmsTransport.class);
	
    //web service url
    private static final String MESSAGE_URL = "https://rest.nexmo.com/sms/xml";
    
	/** Config parameter - Nexmo message URL */
	private static final String T_NEXMO_MESSAGE_URL="nexmomessageurl";
	
	/** Config parameter - Nexmo api key */
	private static final String T_NEXMO_API_KEY="nexmoapikey";

	/** Config parameter - Nexmo api secret */
	private static final String H_NEXMO_API_SECRET="nexmoapisecret";

	/** Config parameter - Nexmo make a flash SMS, only to be used with care. */
	private static final String B_NEXMO_FLASH = "nexmoflash";

	/** Config parameter - Nexmo sender id*/
	private static final String T_NEXMO_FROM = "nexmofrom";
	
	
	/**
	 * Construct a Nexmo SMS transport.  register configuration parameters with the 
	 * superclass.
	 * @param id the transport instance name
	 */
	public NexmoSmsTransport(String id) 
	{
		super(id);

        configGroup.registerString(T_NEXMO_MESSAGE_URL, MESSAGE_URL);
        configGroup.registerString(T_NEXMO_FROM, "");
        configGroup.registerString(T_NEXMO_API_KEY, "");
        configGroup.registerEncrypted(H_NEXMO_API_SECRET);
        configGroup.registerBoolean(B_NEXMO_FLASH,false);
        
        super.registerConfig();
	}

	
	/**
	 * Return the name of this transport.
	 * @return the name
	 */
	public String getName()
	{
		return "nexmosms";
	}
        
	/**
	 * Send a one time code message.  
	 * @param destination destination phone
	 * @param text the body of the message
	 * @param alert true if an alert SMS, false if credentials SMS
	 * @return true if the gateway reported success, false otherwise
	 */
	protected boolean sendMessageText(String destination, String text, boolean alert)
	{ 
	    LinkedHashMap<String,String> params= new LinkedHashMap<String,String>();
		params.put("api_key",configGroup.getString(T_NEXMO_API_KEY));
		params.put("api_secret",configGroup.getEncrypted(H_NEXMO_API_SECRET));
		params.put("from",configGroup.getString(T_NEXMO_FROM));
		params.put("to",destination);
		params.put("text",text);
		// message-class 0 asks the gateway for a flash SMS, which is shown on arrival and not
		// stored.
		if(configGroup.getBoolean(B_NEXMO_FLASH)){
			params.put("message-class","0");
		}

		if(sendMessage(configGroup.getString(T_NEXMO_MESSAGE_URL),params)){
            return parseResponse(getResponse());
		}else{
          return false;
        }
          
	}

    private boolean parseResponse(String res) {
		String tagName ="<status>";
		String endTag = "</"+tagName.substring(1);
		// A body of "<status>0</status>" gives start 8 and end 9, so the status text is "0". Only
		// the first status element is checked.
		int start = res.indexOf(tagName)+tagName.length();
		int end = res.indexOf(endTag);
		String error = "unkown";
		// If either tag is missing, end is -1 or below start, so the send fails.
		if(start > 0 && end > start){
			error =res.substring(start,end);
			if(error.equalsIgnoreCase("0")){
				return true;
			}
		}
		
		// The whole gateway response is logged to show why the send failed.
		logger.warn("NEXMO_ERROR "+res);
        return false;
       
	}

	/**
	 * Send a credentials change alert for a legacy user.  
	 * @param msg the credentials alert
	 * @return true if the message was sent, false otherwise
	 */	
	public boolean sendCredentialsAlert(CredentialsAlert msg)
	{
		// The delimiter is read from config on each call, before the credentials are formatted
		// with it.
		delimiter = configGroup.getString("stringdelimiter");
		StringBuffer delimitedPassword = new StringBuffer("");
		StringBuffer delimitedPin      = new StringBuffer("");
		// An empty password or PIN replaces its placeholder with an empty string.
		if (!msg.getPassword().equals("")) {
			appendFormattedString(delimitedPassword, msg.getPassword());
		}
		if (!msg.getPIN().equals("")) {
			appendFormattedString(delimitedPin, msg.getPIN());
		}
		String text = configGroup.getString("credentialsmsg")
					  .replace("%PASSWORD",delimitedPassword.toString())
					  .replace("%PIN",delimitedPin.toString());
		// Credentials alerts are always sent with alert set to true.
		return sendMessage(msg, text, true);
	}

}
