/*
 * Sends one SMS through an HTTP web-service gateway by appending an operation name to the base
 * URL. sendMessageText copies the current settings into instance fields and then calls the private
 * three-argument sendMessage. That method builds the request parameters from those fields and its
 * arguments. Success means the inherited two-argument sendMessage succeeded and the upper-cased
 * reply contains TRUE. sendTestMessage drives the same private path with command-line style
 * arguments and whatever values the fields hold at that moment.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * Send the message using the SystorSMS gateway.
 */
public class Systorsms extends AbstractHttpTransport
{

	/**
	 * Setting keys carry a systor prefix; the default for the URL setting is the url field's
	 * initial value below.
	 */
	private static final String T_SYSTOR_URL = "systorurl"; //$NON-NLS-1$
	
	private static final String T_SYSTOR_USER = "systoruser"; //$NON-NLS-1$
	
	private static final String H_SYSTOR_PASS = "systorpassword"; //$NON-NLS-1$

	// Originator name.
	private static final String T_SYSTOR_FROM = "systorfrom"; //$NON-NLS-1$
	
	// Foreign identification.
	private static final String T_SYSTOR_FOREIGN_ID = "systorforeignID"; //$NON-NLS-1$

	// is flash required?
	private static final String B_SYSTOR_FLASH  = "systorflash"; //$NON-NLS-1$
	
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(Systorsms.class);
	
	// Systor credentials to be configured.

	private String url = "http://smsalert.no/systorsmsvarious/systorsmsvarious.asmx/";
	/**
	 * Operation name appended to url; sendMessageText sets it from the flash setting on every
	 * send.
	 */
	private String method = "SendMessageToMobileNotify";
	private String username = "test";
	private String password = "PASSWORD_PLACEHOLDER";
	private String from = "Sender";
	private String fid = "1234";
	/**
	 * Holds the upper-cased reply of the most recent successful HTTP send; sendMessageText logs it
	 * when a send fails.
	 */
	private String res = "";
   
	public Systorsms(String identifier)
	   {
	      super(identifier);
	      // The url field's initial value becomes the registered default for the URL setting.
	      configGroup.//
	            registerString(T_SYSTOR_URL, url);
	      configGroup.//
	            registerString(T_SYSTOR_USER, "");//$NON-NLS-1$
	
	      configGroup.//
	            registerEncrypted(H_SYSTOR_PASS);

	      configGroup.//
          	registerString(T_SYSTOR_FOREIGN_ID, "");

	      configGroup.//
    		registerString(T_SYSTOR_FROM, "");
	
	      configGroup.//
    		registerBoolean(B_SYSTOR_FLASH, false);
	      super.registerConfig();
	}
	


	protected boolean sendMessageText(String destination, String text,
			boolean alert) {
		// Configured url, username, password, originator
		url = configGroup.getString(T_SYSTOR_URL);
		from = configGroup.getString(T_SYSTOR_FROM);
		fid = configGroup.getString(T_SYSTOR_FOREIGN_ID);
		username = configGroup.getString(T_SYSTOR_USER);
		password = configGroup.getEncrypted(H_SYSTOR_PASS);
		// Flash on selects the FlashReplace operation, otherwise Notify. The choice is reassigned
		// on each call, so a changed setting takes effect on the next send.
		if (configGroup.getBoolean(B_SYSTOR_FLASH))
			method = "SendMessageToMobileFlashReplace";
		else
			method = "SendMessageToMobileNotify";
		
		// Resolves to the private three-argument overload, not the inherited sendMessage(String,
		// params); it reads the fields just set.
		if (sendMessage(destination, text, alert)) return true;
		logger.warn("SYSTOR_TRANSPORT_ERROR", res);
		return false;
	}
	
	private boolean sendMessage(String destination, String text, boolean alert) {
		LinkedHashMap<String, String>params  = new LinkedHashMap<String,String>();
		params.put("sMobileNumber", destination);
		params.put("sMessage", text);
		params.put("sOriginator", from);
		params.put("sForeignID", fid);
		params.put("sUser", username);
		params.put("sPass", password);
		
		// Base URL and operation are joined with no separator, so the configured URL must end in a
		// slash, as the default does.
		if (sendMessage(url+method, params)) {
			res = this.getResponse().toUpperCase();	
			// The upper-casing makes the check case-insensitive: a reply containing true or True
			// also counts.
			if (res.contains("TRUE"))
					return true;
		}
		return false;
	}

	public String sendTestMessage(String args[]) {
		String dest = "";
		String message  = "";
		if (args.length >= 2 )
		{
			dest = args[0];
			message = args[1];
			
			// Exactly four arguments override username and password. Three arguments are treated
			// like two, and url, method, originator and foreign ID keep their current field
			// values.
			if (args.length == 4) { // username and password
				username = args[2];
				password = args[3];
			}
			if (sendMessage(dest, message, false)) System.out.println("Success" );
		}
		// Returns finished whatever the outcome; only a success prints a line.
		return "finished";
	}
	
	@Override
	public String getName() {
		return "systorsms";
	}

}
