/*
 * Sends one SMS per call by building a SEND_SMS XML document with the text, an optional short code
 * and one recipient. It POSTs that document's UTF-8 bytes to a configured URL with
 * HttpURLConnection. A send counts only if the reply comes back with HTTP 200 and a body longer
 * than 30 characters. Every failure path is logged and returns false instead of throwing.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A transport for sending SMS via the EMC SMS gateway.
 */
public class Emc3Transport extends AbstractPINsafeTransport {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Emc3Transport.class);

    private static final String T_EMC_URL = "temcurl";
    private static final String T_EMC_SHORTCODE = "emcshortcode";
    /**
     * Turns on info logging of the XML sent, the target URL and the raw reply.
     */
    private static final String B_EMC_DEBUG = "emcdebug";

    public Emc3Transport(String identifier)
    {
        super(identifier);
        configGroup.registerString(T_EMC_URL, "http://10.60.200.21/SMSWebService/externalsmsservice.asmx");
        configGroup.registerString(T_EMC_SHORTCODE, "");
        configGroup.registerBoolean(B_EMC_DEBUG, false);
        super.registerConfig();
    }
    
    @Override
    public String getName() {
        return "Emc3Transport";
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        
        boolean debug = configGroup.getBoolean(B_EMC_DEBUG);
        String shortcode = configGroup.getString(T_EMC_SHORTCODE);
        // build the xml message
        
        Element sendsms = new Element("SEND_SMS");
        
        Element msgdata = new Element("MSG_DATA");
        msgdata.addAttribute("TEXT", text);
        // SHORT_CODE is left out entirely when the setting is empty, rather than sent as an empty
        // attribute.
        if(!"".equals(shortcode))
           msgdata.addAttribute("SHORT_CODE", shortcode);
        
        // Exactly one RECIPIENT is added, so each call reaches a single number.
        Element recipients = new Element("RECIPIENTS");

        Element recipient = new Element("RECIPIENT");
        recipient.addAttribute("MOBILE_NUMBER", destination);
        
        recipients.addContent(recipient);
        
        sendsms.addContent(msgdata);
        sendsms.addContent(recipients);
        
        String SMSurl = configGroup.getString(T_EMC_URL);
        String response = "";
        URL url;
        DataOutputStream out;
        
        try {
            // A malformed URL is rejected before any connection is opened.
            url = new URL(SMSurl);
        } catch (MalformedURLException e) {
            url = null;
            logger.warn("LOG_HTTP_TRANSPORT_ERROR", "MALFORMED_URL");
            return false;
        }

        try {
            // Send the XML as POST
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
            // These 60 000 ms limits apply to connecting and to reading the reply.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Encoding", "UTF-8");
            // The output is flushed and closed before getResponseCode is called, which then waits
            // for the server's reply.
            out = new DataOutputStream(conn.getOutputStream());
            // The text is sent encoded as UTF-8, matching the declared encoding.
            out.write(sendsms.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
        
            // Get the response
            if(debug)
                logger.info("Sent ".concat(sendsms.toString()).concat(" to ").concat(url.toString()));
            
            int httpResponseCode = conn.getResponseCode();
            
            // Any status other than 200 is logged with its code and message, and the body is never
            // read.
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                logger.warn("LOG_HTTP_TRANSPORT_ERROR", String.valueOf(httpResponseCode) + " " + conn.getResponseMessage());            
                return false;
            }

            // The reply is read in the platform's default charset, and a newline is appended after
            // each line.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            response = "";
            line = in.readLine();
            while (line != null) {
                response = response.concat(line).concat("\n");
                line = in.readLine();
            }
            in.close();
        
            if(debug)
                logger.info("Received ".concat(response));
            
            // Success depends only on length, and the appended newlines count toward it: two lines
            // of 14 characters each give 15 + 15 = 30, which fails, while 31 or more passes.
            if(response.length() > 30)
                return true;
            else
                return false;
        }
        catch (IOException e) {
            // Covers connection, write, timeout and read failures alike, since socket timeouts are
            // IOException subclasses.
            logger.warn("LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage());
        
            return false;
        }
        
    }
}
