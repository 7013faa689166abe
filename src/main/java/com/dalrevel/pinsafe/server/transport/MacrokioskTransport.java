/*
 * Sends SMS text through an HTTP form POST to a configurable bulk-SMS URL. The constructor
 * registers the url, user, pass, from and link settings and the link choice. sendMessageText reads
 * those settings on every call, writes them as form fields, then reads the HTTP status and the
 * first line of the body. A message counts as sent only when the status is 200 and that line
 * contains "200"; every other outcome yields false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MacrokioskTransport extends AbstractPINsafeTransport {
	private static final String DEFAULT_URL="http://202.9.104.108/bulksms/pbsgen.aspx";
	/**
	 * Allowed values for the link form field; linkChoice is limited to these options.
	 */
	private static final String[] linkOptions = {"0","1","8","10"};
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(MacrokioskTransport.class);
	private ConfigurationChoice linkChoice;
	
	/**
	 * registerConfig runs last, after every key and the link options have been registered.
	 */
	public MacrokioskTransport(String identifier) {
		super(identifier);
		configGroup.registerString("url", DEFAULT_URL);
		configGroup.registerString("user", "");
		configGroup.registerEncrypted("pass");
		configGroup.registerString("from", "PINsafe");
		linkChoice = configGroup.getChoice("link");
		linkChoice.registerOptions(linkOptions);
		super.registerConfig();
	}
	
	@Override
	public String getName() {
		return "macrokiosk";
	}

	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert) {
		boolean result = false;
		
		try {
			URL url = new URL(configGroup.getString("url"));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            try {

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Encoding", "UTF-8");
            // Getting the output stream opens the connection, so the request method and headers
            // must be set before this point.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {

            // Parameters go out in this fixed order. writeBytes keeps only the low byte of each
            // char; the URL-encoded values are plain ASCII, so they pass through unchanged. The
            // destination is URL-encoded as well.
            out.writeBytes("user="+URLEncoder.encode(configGroup.getString("user"),"UTF8"));
            out.writeBytes("&pass="+URLEncoder.encode(configGroup.getEncrypted("pass"),"UTF8"));
            out.writeBytes("&to="+URLEncoder.encode(destination,"UTF8"));
            out.writeBytes("&from="+URLEncoder.encode(configGroup.getString("from"),"UTF8"));
            out.writeBytes("&text="+ URLEncoder.encode(text,"UTF8"));
            out.writeBytes("&type=0");
            // The link value is sent without URL encoding; the registered options are digits only.
            out.writeBytes("&link="+linkChoice.getValue());

            out.flush();
            } finally {
            out.close();
            }

            // Reading the status code completes the request; a non-200 status is logged and result
            // stays false.
            int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
            	LOGGER.warn("LOG_MACROKIOSK_FAIL", String.valueOf(httpResponseCode)+" "+conn.getResponseMessage());
            }
            else {
            	BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            	try {
				
			    String response = in.readLine();
							    
			    if (response != null) {
			    	// Only the first body line is checked, and any occurrence of "200" in it
			    	// counts, so "200 OK" passes; a null first line (an empty body) gives false
			    	// without logging.
			    	if (response.contains("200")) 
			    		result=true;
			    	else LOGGER.warn("LOG_MACROKIOSK_FAIL", response);
			    }
			  			    
			    } finally {
			    in.close();
			    }
			}
          
            } finally {
            	conn.disconnect();
            }
		}
		catch (IOException x) {
			// MalformedURLException and encoding errors are IOExceptions, so a bad url setting
			// also ends here with false.
			LOGGER.warn("LOG_MACROKIOSK_FAIL",x);
			return false;
		}
		
		return result;
	}
}
