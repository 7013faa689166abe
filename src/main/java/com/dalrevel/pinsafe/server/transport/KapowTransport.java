/*
 * Sends a text message by POSTing form fields (credentials, sender id, number and text) to an SMS
 * gateway. The constructor registers an address stored without a scheme, an empty username, an
 * encrypted password, a sender id, and a protocol choice between http and https. sendMessageText
 * reads these on each send and puts the chosen scheme in front of the address. A send succeeds
 * only when the status is 200 and the first response line contains "OK". Failures and exceptions
 * are logged and return false.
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

public class KapowTransport extends AbstractPINsafeTransport
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(KapowTransport.class);

    /**
     * These are the options offered for the protocol choice.
     */
    private static final String[] protocolOptions = { "http", "https" };

    private static String URL = "www.kapow.co.uk/scripts/sendsms.php";

    private static final String T_KAPOW_URL = "kapow url";

    private static final String T_KAPOW_USERNAME = "kapow_username";

    private static final String H_KAPOW_PASSWORD = "kapow_password";

    private static final String T_KAPOW_FROM = "kapow_from";

    private static final String C_KAPOW_PROTOCOL = "kapow_protocol";

    /**
     * Kept as a field because its current value is read on every send.
     */
    private ConfigurationChoice protocolChoice;

    public KapowTransport (String transportName)
    {
        super(transportName);

        configGroup.registerString(T_KAPOW_URL, URL);
        configGroup.registerString(T_KAPOW_USERNAME, "");
        configGroup.registerEncrypted(H_KAPOW_PASSWORD);
        configGroup.registerString(T_KAPOW_FROM, "PINsafe");

        protocolChoice = configGroup.getChoice(C_KAPOW_PROTOCOL);
        protocolChoice.registerOptions(protocolOptions);

        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "KapowTransport";
    }

    @Override
    protected boolean sendMessageText(String messageDestination, String messageText, boolean isAlert)
    {
        HttpURLConnection connection = null;

        boolean success = false;
        try
        {
            URL url = null;

            // Only the exact value "http" gives plain HTTP; any other value uses https.
            if (protocolChoice.getValue().equals("http"))
            {
                url = new URL("http://"+configGroup.getString(T_KAPOW_URL));
            }
            else
            {
                url = new URL("https://"+configGroup.getString(T_KAPOW_URL));
            }

            //Strip out any base plus signs, not required for kapow
            if (messageDestination.contains("+"))
            {
                messageDestination = messageDestination.replace("+", " ");
            }
            messageDestination = messageDestination.trim();

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Encoding", "UTF-8");

            // Each field is URL-encoded as UTF-8 and the fields are joined with "&" in this order.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("username="+URLEncoder.encode(configGroup.getString(T_KAPOW_USERNAME), "UTF8"));
            wr.writeBytes("&password="+URLEncoder.encode(configGroup.getEncrypted(H_KAPOW_PASSWORD), "UTF8"));
            wr.writeBytes("&from_id="+URLEncoder.encode(configGroup.getString(T_KAPOW_FROM), "UTF8"));
            wr.writeBytes("&mobile="+URLEncoder.encode(messageDestination, "UTF8"));
            wr.writeBytes("&sms="+URLEncoder.encode(messageText, "UTF8"));

            // Closing the stream finishes the body before the response code is requested below.
            wr.flush();
            wr.close();

            // A status other than 200 is logged with its message, and the body is not read.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200)
            {
                logger.warn("LOG_KAPOW_FAIL", String.valueOf(responseCode)+" "+connection.getResponseMessage());
            }
            else
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line is checked. An empty body gives null here, the contains call
                // then throws, and the catch returns false.
                String response = reader.readLine();
                reader.close();

                if (response.contains("OK"))
                {
                    success = true;
                }
                else
                {
                    // A different log key separates a gateway rejection from a transport failure.
                    logger.warn("LOG_KAPOW_ERROR", response);
                }
            }

        }
        catch (Exception exception)
        {
            // Any exception is logged and turned into a false result.
            logger.warn("LOG_KAPOW_FAIL", exception);
            success = false;
        }

        return success;
    }
}
