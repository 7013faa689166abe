/*
 * Sends an SMS by HTTP GET to a web-service endpoint using the same setting keys and name as
 * BTSMSTransport, with toNumber and messageContent parameters. Body lines are joined until one
 * contains "/return". Success then depends on the character just before the first "</status>"
 * being "1". On failure the text from "<message>" up to "</message>" is logged if present.
 * Exceptions are logged and give false, and the reader is closed quietly in finally.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class BTSMSTransport2 extends AbstractPINsafeTransport {

    private static final String defaultURL = "http://195.50.115.2/ws/SmsWS.asmx/SendSMS";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(BTSMSTransport2.class);

    public BTSMSTransport2(String groupPrefix) {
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
        BufferedReader reader = null;
        try {
            String btsmsUrl = configGroup.getString("bturl");
            if (uniqueValue.startsWith("+")) {
                uniqueValue = uniqueValue.substring(1);
            }
            btsmsUrl = btsmsUrl.concat("?usr=" + URLEncoder.encode(configGroup.getString("btusername"), "UTF8"));
            btsmsUrl = btsmsUrl.concat("&pwd=" + URLEncoder.encode(configGroup.getEncrypted("btpasswd"), "UTF8"));
            btsmsUrl = btsmsUrl.concat("&toNumber=" + URLEncoder.encode(uniqueValue, "UTF8"));
            btsmsUrl = btsmsUrl.concat("&messageContent=" + URLEncoder.encode(message, "UTF8"));

            // Open the url
            URL url = new URL(btsmsUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Encoding", "UTF-8");

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                logger.warn("LOG_BT_FAIL", String.valueOf(responseCode) + " " + connection.getResponseMessage());
                // This return still runs the finally block, where reader is still null; commons-io
                // closeQuietly ignores null.
                return success;
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = reader.readLine();
            String result = "";
            // Lines are joined with no separator, so tags split across lines end up adjacent.
            while ((str != null) && !(success)) {
                result = result.concat(str);
                // If no line contains "/return", success stays false and the whole joined body is
                // logged.
                if (str.contains("/return")) {
                    success = true;
                }
                str = reader.readLine();
            }

            // Parse result
            if (!success) {
                logger.warn("LOG_BT_FAIL", result);
            } else {
                int end = result.indexOf("</status>");
                // For "<status>1</status>" the preceding character is "1", giving success. For
                // "<status>10</status>" it is "0", giving failure. If "</status>" starts at index
                // 0, substring(-1, 0) throws, and the catch below turns that into false.
                if ((end >= 0) && (result.substring(end - 1, end).equalsIgnoreCase("1"))) {
                    success = true;
                } else {
                    success = false;
                    int begin = result.indexOf("<message>");
                    int end2 = result.indexOf("</message>");
                    if ((begin >= 0) && (end2 >= 0) && (end2 > begin)) {
                        // The substring starts at the opening tag, so "<message>Bad
                        // number</message>" logs "<message>Bad number".
                        result = result.substring(begin, end2);
                        logger.warn("LOG_BT_FAIL", result);
                        success = false;
                    }
                }
            }

            reader.close();
        } catch (Exception e) {
            logger.warn("LOG_BT_FAIL", e);
            success = false;
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return success;
    }
}
