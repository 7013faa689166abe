/*
 * Sends a text message through an HTTP push service. The constructor registers the service's
 * settings with defaults, and sendMessageText reads them on each call, builds an ordered parameter
 * map, hands it to the inherited sendMessage and then checks the reply that getResponse returns. A
 * send counts as successful only when the HTTP call succeeds and the reply starts with "00".
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * Class for sending Smile messages
 * 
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

    public SmileTransport(String id)
    {
        super(id);

        // All settings are registered before super.registerConfig() below, and the endpoint
        // defaults to the built-in URL.
        configGroup.registerString(T_SMILE_URL, URL);
        configGroup.registerString(T_SMILE_ACCOUNTID, "");
        configGroup.registerEncrypted(H_SMILE_PASSWORD);
        configGroup.registerString(T_SMILE_CAMPAIGNID, "");
        configGroup.registerString(T_SMILE_FROM, "");
        configGroup.registerBoolean(B_SMILE_OVERWRITE,false);

        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "smile";
    }

    @Override
    protected boolean sendMessageText(String recipient, String message, boolean retry)
    {
        String url = new String(configGroup.getString(T_SMILE_URL));
        // LinkedHashMap keeps insertion order, so the parameters are passed on in the order they
        // are put.
        LinkedHashMap<String, String> parameterMap = new LinkedHashMap<String, String>();
        parameterMap.put("user", configGroup.getString(T_SMILE_ACCOUNTID));
        parameterMap.put("password", configGroup.getEncrypted(H_SMILE_PASSWORD));
        parameterMap.put("campaignID", configGroup.getString(T_SMILE_CAMPAIGNID));
        parameterMap.put("smsto", recipient);
        String from = configGroup.getString(T_SMILE_FROM);
        // An empty sender setting leaves smsfrom out of the request entirely.
        if(!from.equalsIgnoreCase(""))
            parameterMap.put("smsfrom", from);
        // With overwrite on, msgType is "2" on a retry and "3" otherwise; with it off, no msgType
        // is sent.
        if(configGroup.getBoolean(B_SMILE_OVERWRITE))
        {
            if(retry)
                parameterMap.put(T_MSG_TYPE, "2" );
            else
                parameterMap.put(T_MSG_TYPE, "3" );
        }
        parameterMap.put("smsmsg", message);

        if (sendMessage(url, parameterMap))
        {
            String response = getResponse();
            // A reply without the "00" prefix is logged and gives false, while a failed send
            // returns false without logging here.
            if(response.startsWith("00"))
                return true;
            else
                logger.error("SMILE ERROR "+response);
        }
        return false;
    }
}
