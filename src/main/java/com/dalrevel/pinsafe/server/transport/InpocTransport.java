/*
 * Sends SMS by opening its own HttpURLConnection instead of using an HTTP base class. The URL
 * joins the protocol choice, the configured host and path, and a query string with the service,
 * phone and message values, each URL-encoded as UTF-8. The same query string is also written as
 * the request body. A message counts as sent only when the HTTP status is 200 and the last
 * response line equals "TRUE" in any case. Any exception is logged and gives false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * An SMS Transport for SMS messages routed through Inpoc.
 */
public class InpocTransport extends AbstractPINsafeTransport {

    /**
     * The URL setting has no scheme, so this choice supplies "http" or "https".
     */
    private static final String[] protocolOptions = new String[]{"http", "https"};

    private static final String DEFAULT_URL = "www.mobile-entry.com/gate/httpservice";

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(InpocTransport.class);

    private ConfigurationChoice protocolChoice;

    public InpocTransport(final String identifier) {
        // Call the parent constructor.
        super(identifier);

        // Create and add the configuration fields for this transport.
        configGroup.registerString("Service", "vg1000");
        // The protocol choice is kept in a field so each send reads its current value.
        protocolChoice = configGroup.getChoice("protocol");
        protocolChoice.registerOptions(protocolOptions);
        configGroup.registerString("url", DEFAULT_URL);

        // Call register for any common fields between this type of transport.
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "Inpoc";
    }

    @Override
    protected boolean sendMessageText(String destination, final String text, final boolean alert) {
        boolean result = false;
        try {
            // Create the url for sending Inpoc messages.
            if (destination.startsWith("+")) {
                // Only a single leading '+' is dropped. For example, "+46701234567" becomes
                // "46701234567".
                destination = destination.substring(1);
            }
            // The trim runs after the '+' check, so a number with a leading space keeps its '+' in
            // the sent value.
            destination = destination.trim();

            final StringBuilder sUrl = new StringBuilder();
            sUrl.append(protocolChoice.getValue());
            sUrl.append("://");
            sUrl.append(configGroup.getString("url"));
            final StringBuilder SMS = new StringBuilder();
            // "UTF8" is an accepted Java alias for UTF-8. URLEncoder turns a space into '+', so
            // "PIN 1234" is sent as "PIN+1234".
            SMS.append("?service=" + URLEncoder.encode(configGroup.getString("Service"), "UTF8"));
            SMS.append("&phone=" + URLEncoder.encode(destination, "UTF8"));
            SMS.append("&message=" + URLEncoder.encode(text, "UTF8"));
            // The query string is appended to the URL, and the same builder is written again as
            // the body below.
            sUrl.append(SMS);

            final URL url = new URL(sUrl.toString());
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Let the run-time system (RTS) know that we want input.
            conn.setDoInput(true);
            // Let the RTS know that we want to do output.
            conn.setDoOutput(true);

            conn.setUseCaches(false);
            conn.setRequestMethod("GET");

            // Set request headers
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Encoding", "UTF-8");

            // writeBytes writes the low byte of each char. That is enough here because the
            // URL-encoded query string contains only ASCII characters.
            final DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                out.writeBytes(SMS.toString());
                out.flush();
            } finally {
                out.close();
            }
            // getResponseCode waits for the reply. Any status other than 200 logs the code and
            // message and leaves the result false.
            final int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != 200) {
                logger.warn("LOG_INPOC_FAIL", String.valueOf(httpResponseCode) + " " + conn.getResponseMessage());
            } else {
                // The reader uses the platform default charset to decode the response.
                final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {
                String t = in.readLine();

                // Keep the last line of the response.
                String response = "";
                while (t != null) {
                    response = t;
                    t = in.readLine();
                }
                if (response != null) {
                    if (response.equalsIgnoreCase("TRUE")) {
                        result = true;
                    } else {
                        logger.warn("LOG_INPOC_FAIL", response);
                    }
                }
                } finally {
                    in.close();
                }
            }
        } catch (final Exception x) {
            logger.warn("LOG_INPOC_FAIL", x);
            result = false;
        }
        return result;
    }
}
