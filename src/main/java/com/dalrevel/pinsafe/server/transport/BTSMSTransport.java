/*
 * Sends an SMS by HTTP GET to the configured bturl with usr, pwd, to and text query parameters,
 * the password read from an encrypted setting. A send counts as successful when the status is 200
 * and any body line contains SENT. Otherwise the status or the last line read is logged and false
 * is returned.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class BTSMSTransport extends AbstractPINsafeTransport {

    /**
     * Used only when bturl is not set.
     */
    private static final String defaultURL = "http://195.50.115.2/smshttpget/smstx.aspx";
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(BTSMSTransport.class);

    public BTSMSTransport(String groupPrefix) {
        super(groupPrefix);
        configGroup.registerString("btusername", "");
        configGroup.registerEncrypted("btpasswd");
        configGroup.registerString("bturl", defaultURL);
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "BTSMS";
    }

    @Override
    protected boolean sendMessageText(String uniqueValue, String message, boolean alert) {
        boolean success = false;
        try {
            String btsmsUrl = configGroup.getString("bturl");
            // Only a leading plus is removed; the number is not trimmed.
            if (uniqueValue.startsWith("+")) {
                uniqueValue = uniqueValue.substring(1);
            }
            // "?usr=" is appended directly, so bturl must not already carry a query string.
            btsmsUrl = btsmsUrl.concat("?usr=" + URLEncoder.encode(configGroup.getString("btusername"), "UTF8"));
            btsmsUrl = btsmsUrl.concat("&pwd=" + URLEncoder.encode(configGroup.getEncrypted("btpasswd"), "UTF8"));
            btsmsUrl = btsmsUrl.concat("&to=" + URLEncoder.encode(uniqueValue, "UTF8"));
            btsmsUrl = btsmsUrl.concat("&text=" + URLEncoder.encode(message, "UTF8"));
            // Open the url
            URL url = new URL(btsmsUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Encoding", "UTF-8");
            // Make call
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                LOGGER.warn("LOG_BT_FAIL", String.valueOf(responseCode) + " " + connection.getResponseMessage());
            } else {
                // Process response

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String str = reader.readLine();
                String result = "";
                // Reading stops at the first line containing SENT as a substring anywhere in the
                // line.
                while ((str != null) && !(success)) {
                    result = str;
                    if (str.contains("SENT")) {
                        success = true;
                    }

                    str = reader.readLine();
                }

                // result holds the last line read, or "" for an empty body, and that is what gets
                // logged.
                if (!success) {
                    LOGGER.warn("LOG_BT_FAIL", result);
                }

                reader.close();
            }

        } catch (IOException e) {
            LOGGER.warn("LOG_BT_FAIL", e);
            success = false;
        }
        return success;

    }
}
