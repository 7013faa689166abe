/*
 * Sends one SMS per call as HTTP parameters to a configurable URL through the inherited
 * sendMessage. The parameters are credentials, API id, sender, the formatted destination, an
 * optional required-features value and the text. The reply text from getResponse then decides
 * whether the send succeeded.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * A transport for sending SMS via the Clickatell SMS gateway using HTTP GET or POST
 */
public class ClickatellHttpTransport extends AbstractHttpGetTransport {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ClickatellHttpTransport.class);

    private static final String T_CLICKATELL_HTTP_URL = "clickatellhttpurl";
    private static final String T_CLICKATELL_HTTP_USERNAME = "clickatellhttpusername";
    private static final String H_CLICKATELL_HTTP_PASSWORD = "clickatellhttppassword";
    private static final String T_CLICKATELL_HTTP_APID = "clickatellhttpapid";
    private static final String T_CLICKATELL_HTTP_FROM = "clickatellhttpfrom";
    private static final String T_CLICKATELL_HTTP_REQ_FEAT = "clickatellhttpreqfeat";

    public ClickatellHttpTransport(String identifier) {
        super(identifier);
        configGroup.registerString(T_CLICKATELL_HTTP_URL, "https://api.clickatell.com/http/sendmsg");
        configGroup.registerString(T_CLICKATELL_HTTP_USERNAME, "");
        configGroup.registerString(T_CLICKATELL_HTTP_APID, "");
        configGroup.registerString(T_CLICKATELL_HTTP_FROM, "");
        configGroup.registerString(T_CLICKATELL_HTTP_REQ_FEAT, "");
        configGroup.registerEncrypted(H_CLICKATELL_HTTP_PASSWORD);
        super.registerConfig();
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        boolean result;
        String url = new String(configGroup.getString(T_CLICKATELL_HTTP_URL));
 
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        
        params.put("user", configGroup.getString(T_CLICKATELL_HTTP_USERNAME));
        params.put("password", configGroup.getEncrypted(H_CLICKATELL_HTTP_PASSWORD));
        params.put("api_id", configGroup.getString(T_CLICKATELL_HTTP_APID));
        // MO is always sent as "1", whatever the configuration holds.
        params.put("MO","1");
        
        params.put("from", configGroup.getString(T_CLICKATELL_HTTP_FROM));
        
        // Use a standard formatter to format phone numbers
        params.put("to", formatDestination(destination));
        
        String refFeatures = configGroup.getString(T_CLICKATELL_HTTP_REQ_FEAT);
        
        // If the required features field is not set this parameter is ignored
        if(refFeatures != null && refFeatures.length() > 0)
            params.put("req_feat", refFeatures);
        // The text is put last, so the LinkedHashMap sends it as the final parameter.
        params.put("text", text);

        // When sendMessage itself reports failure, the method returns false without looking at any
        // reply.
        if(sendMessage(url, params))
        {
            String res = getResponse();
            // Any reply that contains ERR, anywhere and in exactly that case, is a failure and
            // gets logged; every other reply, even an empty one, counts as sent.
            if(res.contains("ERR"))
            {
                logger.warn("CLICKATELL_TRANSPORT_ERROR " + res );
                result = false;
            }
            else
            {
                result = true;
            }
        }
        else
        {
            result = false;
        }
        
        return result;
    }
	
    @Override
    public String getName() {
        return "ClickatellHttp";
    }
}
