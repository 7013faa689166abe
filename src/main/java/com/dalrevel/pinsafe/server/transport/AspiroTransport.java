package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AspiroTransport extends AbstractPINsafeTransport {

    private final static String[] protocolOptions = new String[]{"http", "https"};
    private final static String DEFAULT_URL = "www.mobile-entry.com/gate/httpservice";
    static private final PINsafeLogger logger = PINsafeLogger.getLogger(AspiroTransport.class);
    /**
     * Kept as a field so each send reads the choice's current value rather than a copy taken at
     * construction.
     */
    private ConfigurationChoice protocolChoice;

    public AspiroTransport(String groupPrefix) {
        super(groupPrefix);
        configGroup.registerString("Service", "vg1000");
        this.protocolChoice = this.configGroup.getChoice("protocol");
        this.protocolChoice.registerOptions(protocolOptions);
        configGroup.registerString("url", DEFAULT_URL);
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "aspiro";
    }

    @Override
    protected boolean sendMessageText(String uniqueValue, String message, boolean alert) {
        boolean success = false;
        try {
            // The plus sign is stripped before trimming. So "+4412 " becomes "4412", but " +4412"
            // keeps its plus and only loses the leading space.
            if (uniqueValue.startsWith("+")) {
                uniqueValue = uniqueValue.substring(1);
            }
            uniqueValue = uniqueValue.trim();
            // Build the url
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(this.protocolChoice.getValue());
            urlBuilder.append("://");
            urlBuilder.append(configGroup.getString("url"));
            StringBuilder requestString = new StringBuilder();
            // "UTF8" is an alias the JDK accepts for UTF-8.
            requestString.append("?service=" + URLEncoder.encode(this.configGroup.getString("Service"), "UTF8"));
            // The service, phone number and msg are all URL-encoded.
            requestString.append("&phone=" + URLEncoder.encode(uniqueValue, "UTF8"));
            requestString.append("&msg=" + URLEncoder.encode(message, "UTF8"));
            urlBuilder.append(requestString);

            // Create connection
            URL url = new URL(urlBuilder.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            // Make call
            int responseCode = connection.getResponseCode();
            // On a non-200 status the code and reason are logged, and success stays false.
            if (responseCode != 200) {
                logger.warn("LOG_INPOC_FAIL", String.valueOf(responseCode) + " " + connection.getResponseMessage());
            } else {
                // Process response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                // Only the last line of the body is kept. An empty body leaves result as "", which
                // is not TRUE and so is logged as a failure.
                String str = reader.readLine();
                String result = "";
                while (str != null) {
                    result = str;
                    str = reader.readLine();
                }
                if (result != null) {
                    if (result.equalsIgnoreCase("TRUE")) {
                        success = true;
                    } else {
                        logger.warn("LOG_INPOC_FAIL", result);
                    }
                }
                } finally {
                reader.close();
                }
            }
        } catch (Exception e) {
            // Catching Exception covers malformed URLs, encoding errors, I/O failures and runtime
            // errors alike, so none of them leaves this method.
            logger.warn("LOG_INPOC_FAIL", e);
            success = false;
        }
        return success;
    }
}
