/*
 * Sends one SMS by posting ordered form parameters to an HTTP gateway and reading its reply text.
 * The account, password, campaign, sender and URL come from the configuration group, and the
 * optional overwrite flag adds a message type that differs for alerts. A reply beginning with 00
 * counts as delivered; any other reply is logged and the send reports failure.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * HTTP request and parse driver for SMILE SMS gateway
 */

public class SmileTransport extends AbstractHttpTransport
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SmileTransport.class);
    
    private static final String URL = "http://www.mec-sms.com/httpPush.ashx";
    private static final String T_SMILE_URL = "smileurl";
    private static final String B_SMILE_OVERWRITE = "smileoverwrite";
    private static final String H_SMILE_PASSWORD = "smilepassword";
    private static final String T_SMILE_ACCOUNTID = "smileusername";
    private static final String T_SMILE_CAMPAIGNID = "smilecampaignid";
    private static final String T_SMILE_FROM = "smilefrom";
    private static final String T_MSG_TYPE = "msgType";

    public SmileTransport(String identifier)
    {
        super(identifier);
       
        configGroup.registerString(T_SMILE_URL, URL);
        configGroup.registerString(T_SMILE_ACCOUNTID, "");
        configGroup.registerEncrypted(H_SMILE_PASSWORD);
        configGroup.registerString(T_SMILE_CAMPAIGNID, "");
        configGroup.registerString(T_SMILE_FROM, "");
        configGroup.registerBoolean(B_SMILE_OVERWRITE, false);
        
        // This should be last line
        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "smile";
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        String smileURL = new String(configGroup.getString(T_SMILE_URL));
        
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("user", configGroup.getString(T_SMILE_ACCOUNTID));
        params.put("password", configGroup.getEncrypted(H_SMILE_PASSWORD));
        params.put("campaignID", configGroup.getString(T_SMILE_CAMPAIGNID));
        params.put("smsto", destination);
        
        String from = configGroup.getString(T_SMILE_FROM);
        
        // An empty sender setting leaves smsfrom out of the request altogether.
        if (!from.equalsIgnoreCase(""))
            params.put("smsfrom", from);
        
        if (configGroup.getBoolean(B_SMILE_OVERWRITE))
        {
            // With overwrite on, alerts are tagged 2 and other messages 3; with it off no type
            // parameter is sent.
            if (alert)
                params.put(T_MSG_TYPE, "2");
            else
                params.put(T_MSG_TYPE,"3");
        }
        
        // A LinkedHashMap keeps insertion order, so the message text is always the last parameter
        // in the request.
        params.put("smsmsg", text);

        if (sendMessage(smileURL, params))
        {
            String res = getResponse();
            if (res.startsWith("00"))
                return true;
            else
                logger.error("SMILE ERROR " + res);
        }
            // Reached both when the request itself fails and when the gateway reply does not start
            // with 00.
            return false;
    }
}
