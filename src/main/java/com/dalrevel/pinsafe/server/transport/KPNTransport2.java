/*
 * Sends a text message to an SMS gateway as one HTTP GET, with every field carried in the query
 * string. The constructor registers defaults for the gateway address, connection id, sender fields
 * and PID. sendMessageText reads those settings back each time it sends. A send succeeds only when
 * the gateway answers with status 200 and some response line contains "OK". Any other outcome,
 * including an exception, is logged and returns false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Transport module for sending messages through KPN.
 */
public class KPNTransport2 extends AbstractPINsafeTransport
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(KPNTransport2.class);

    private static final String T_KPN_URL = "T_KPN_URL";

    private static final String T_KPN_CONNECTION = "T_KPN_CONNECTION";

    private static final String T_KPN_FROM_TYPE = "T_KPN_FROM_TYPE";

    private static final String T_KPN_FROM = "T_KPN_FROM";

    private static final String T_KPN_PID = "T_KPN_PID";

    /**
     * This is the default PID value, not a settings key; the constructor registers it under
     * T_KPN_PID.
     */
    private static final String T_KPN_OVERWITE = "65";

    public KPNTransport2(String transportName)
    {
        super(transportName);
        configGroup.registerString(T_KPN_URL, "http://195.86.90.72:8105/callfact/rnd-7353.asp");
        configGroup.registerString(T_KPN_CONNECTION, "KPN_CONNECTION_ID");
        configGroup.registerString(T_KPN_FROM_TYPE, "2");
        configGroup.registerString(T_KPN_FROM, "iBridge");
        configGroup.registerString(T_KPN_PID, T_KPN_OVERWITE);
        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "KPNTransport";
    }

    @Override
    protected boolean sendMessageText(String messageDestination, String messageText, boolean isAlert)
    {
        boolean success = false;
        try
        {
            String url = configGroup.getString(T_KPN_URL);
            String pid = configGroup.getString(T_KPN_PID);

            //Strip of leading +
            if (messageDestination.startsWith("+"))
            {
                messageDestination = messageDestination.substring(1);
            }

            // REQUESTTYPE=0 always comes first, so each later parameter can start with "&".
            String messageURL = url.concat("?REQUESTTYPE=0");

            // Alerts are sent without a PID; only ordinary messages carry it.
            if (!isAlert)
                messageURL = messageURL.concat("&PID=" + pid);

            // Body, number and connection id are URL-encoded as UTF-8, so "PIN 12" is sent as
            // "PIN+12". The PID is appended without encoding.
            messageURL = messageURL.concat("&BODY=" + URLEncoder.encode(messageText, "UTF8"));
            messageURL = messageURL.concat("&NUMBERS=" + URLEncoder.encode(messageDestination, "UTF8"));
            messageURL = messageURL.concat("&CONNECTION=" + URLEncoder.encode(configGroup.getString(T_KPN_CONNECTION), "UTF8"));

            URL messageUrl = new URL(messageURL);
            HttpURLConnection connection = (HttpURLConnection) messageUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Encoding", "UTF-8");

            // Asking for the response code sends the request. Any status other than 200 counts as
            // failure, and the body is not read.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200)
            {
                logger.warn("LOG_KPN_FAIL", String.valueOf(responseCode) + " " + connection.getResponseMessage());
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try
                {

                String responseLine = reader.readLine();
                String response = "";

                // Reading stops at the first line that contains "OK" anywhere. The accumulated
                // response text is only used for the failure log.
                while (responseLine != null && success == false)
                {
                    response = response.concat(responseLine);
                    if (responseLine.contains("OK"))
                    {
                        success = true;
                    }
                    responseLine = reader.readLine();
                }

                if (!success)
                {
                    logger.warn("LOG_KPN_FAIL", response);
                }
                }
                finally
                {
                    // The reader is closed even if reading throws; that exception then reaches the
                    // outer catch.
                    reader.close();
                }
            }
        }
        catch (Exception exception)
        {
            // Bad URLs, I/O errors and encoding errors all end here and return false instead of
            // propagating.
            logger.warn("LOG_KPN_FAIL", exception);
            success = false;
        }
        return success;
    }
}
