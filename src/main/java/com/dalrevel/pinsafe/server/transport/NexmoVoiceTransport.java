package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;

import java.util.LinkedHashMap;

/**
 * Outbound transport for Nexmo voice Web transport.
 */
public class NexmoVoiceTransport extends AbstractOneTouchTransport
{

	/** Logging */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(NexmoVoiceTransport.class);
	
    //web service url
    private static final String MESSAGE_URL = "https://api.nexmo.com/tts/xml";

    private static final String PROMPT_URL = "https://api.nexmo.com/tts-prompt/xml";
    
    /**
     * Prompt and closing text separated by a colon: "Enter your one-time code" is spoken first,
     * then "bye".
     */
    private static final String PROMPT_TEXT="Enter your one-time code:bye";
	
    /** Config parameter - Nexmo message URL */
	private static final String T_NEXMO_MESSAGE_URL="nexmomessageurl";
	
    /** Config parameter - prompt text and closing text, separated by a colon */
	private static final String T_NEXMO_PROMPT="prompt";
    
    /** Config parameter - Nexmo prompt URL */
	private static final String T_NEXMO_PROMPT_URL="nexmoprompturl";
	
	/** Config parameter - Nexmo api key */
	private static final String T_NEXMO_API_KEY="nexmoapikey";

	/** Config parameter - Nexmo api secret */
	private static final String H_NEXMO_API_SECRET="nexmoapisecret";
	
	/** Config parameter - Nexmo callback URL */
	private static final String T_NEXMO_CALLBACK_URL="nexmocallback";
	
	/** Config parameter - number of digits */
	private static final String L_NEXMO_DIGITS="nexmodigits";

	
	
	/**
	 * Construct a Nexmo voice transport.  register configuration parameters with the 
	 * superclass.
	 * @param id the transport instance name
	 */
	public NexmoVoiceTransport(String id) 
	{
		super(id);
        configGroup.registerString(T_NEXMO_PROMPT, PROMPT_TEXT);
        configGroup.registerString(T_NEXMO_MESSAGE_URL, MESSAGE_URL);
        configGroup.registerString(T_NEXMO_PROMPT_URL, PROMPT_URL);
        configGroup.registerString(T_NEXMO_CALLBACK_URL, "");
        configGroup.registerString(T_NEXMO_API_KEY, "");
        configGroup.registerEncrypted(H_NEXMO_API_SECRET);
        configGroup.registerLong(L_NEXMO_DIGITS,4);
        
        super.registerConfig();
	}

	
	/**
	 * Return the name of this transport.
	 * @return the name
	 */
	public String getName()
	{
		return "nexmo";
	}
	
	public static void main  (String args[]){
        sendTestMessage();
    }

    public static void sendTestMessage(){
    	String url = "https://rest.nexmo.com/tts-prompt/xml";
		LinkedHashMap<String,String> params= new LinkedHashMap<String,String>();
		params.put("api_key","YOUR_API_KEY");
		params.put("api_secret","YOUR_API_SECRET");
		params.put("to","440000000000");
		String text= "Enter code 1,2,3,4,5,6,7,8,9,0";
		params.put("text",text);
		params.put("callback","https://demo.example/tanks/test.jsp");
		params.put("max_digits","5");
		params.put("bye_text","bye");
                                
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
		params.put("to",destination);
		params.put("text",text);
		// The code is delivered as spoken text to the destination number. The XML reply is checked
		// the same way as for prompts.
		if(sendMessage(configGroup.getString(T_NEXMO_MESSAGE_URL),params)){
            return parseResponse(getResponse());
		}else{
          return false;
        }
          
	}
	
	

	
	@Override
	public boolean sendPromptForResponse(PromptForResponseMessage msg) {
		
		   LinkedHashMap<String,String> params= new LinkedHashMap<String,String>();
		   String fullPrompt= configGroup.getString(T_NEXMO_PROMPT);
		   String prompt=fullPrompt;
		   String bye="thank-you";
		   // Only the first two colon-separated parts are used. With no colon, the whole text is
		   // the prompt and the closing text is "thank-you".
		   if(fullPrompt.contains(":") ){
			   prompt=fullPrompt.split(":", -1)[0];
			   bye=fullPrompt.split(":", -1)[1];
		   }
		   params.put("api_key",configGroup.getString(T_NEXMO_API_KEY));
		   params.put("api_secret",configGroup.getEncrypted(H_NEXMO_API_SECRET));
		   params.put("to",msg.getDestination());
		   params.put("text",prompt);
		   params.put("callback",configGroup.getString(T_NEXMO_CALLBACK_URL));
		   // The number of digits to collect comes from the message's expected response, not from
		   // the nexmodigits setting.
		   params.put("max_digits",String.valueOf(msg.getExpectedResponse()));
		   params.put("bye_text",bye);

		   // Prompt calls go to the prompt URL, while plain code messages in sendMessageText use
		   // the message URL.
		   if(sendMessage(configGroup.getString(T_NEXMO_PROMPT_URL),params)){
	            String res = getResponse();
	            logger.info("Making call to accept "+String.valueOf(msg.getExpectedResponse())+" digits");
	    		return parseResponse(res);
			}else{
	          return false;
	        }
	}

	   
    /**
     * Success only when the text between the first <status> and </status> is "0". For example,
     * "<status>0</status>" gives start 8, end 9.
     */
    private boolean parseResponse(String res) {
		String tagName ="<status>";
		String endTag = "</"+tagName.substring(1);
		int start = res.indexOf(tagName)+tagName.length();
		int end = res.indexOf(endTag);
		String error = "unkown";
		if(start > 0 && end > start){
			error =res.substring(start,end);
			if(error.equalsIgnoreCase("0")){
				return true;
			}
		}
		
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
		if (!msg.getPassword().equals("")) {
			appendFormattedString(delimitedPassword, msg.getPassword());
		}
		if (!msg.getPIN().equals("")) {
			appendFormattedString(delimitedPin, msg.getPIN());
		}
		// An empty password or PIN replaces its placeholder with an empty string.
		String text = configGroup.getString("credentialsmsg")
					  .replace("%PASSWORD",delimitedPassword.toString())
					  .replace("%PIN",delimitedPin.toString());
		return sendMessage(msg, text, true);
	}


}
