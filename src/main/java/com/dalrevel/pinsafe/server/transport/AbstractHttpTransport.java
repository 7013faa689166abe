package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;

/**
 * The superclass used as the base implementation for HTTP-based
 * message delivery transports.
 *
 */
public abstract class AbstractHttpTransport extends AbstractPINsafeTransport
{
    /** The class logger.
     *
     */
    private static final PINsafeLogger superlogger = PINsafeLogger.getLogger(AbstractHttpTransport.class);

    /** The connect timeout setting, in milliseconds. */
    protected static final String T_TIMEOUT = "timeout";

    private String response;

    @Override
    public String getName()
    {
        return null;
    }

    boolean result;

	/**
	 * Constructor
	 *
	 * @param sid The transport sid in the configuration
	 */
	public AbstractHttpTransport(String sid)
    {
	    super(sid);
        configGroup.registerLong(T_TIMEOUT, 180000);
    }

	/**
	 * Send the message via standard HTTP POST.
	 *
	 * @param httpURL The URL to post to
	 * @param parameters The form parameters to post
	 * @return Whether the message was delivered successfully
	 */
    protected boolean sendMessage(String httpURL, LinkedHashMap<String, String> parameters)
    {
        return sendMessage(httpURL, parameters, null, true);
    }

	/**
	 * Send the message via HTTP POST with extra request headers.
	 *
	 * @param httpURL The URL to post to
	 * @param parameters The form parameters to post
	 * @param headers Request headers set after the defaults, or null
	 * @param encode Whether the parameter values are URL encoded
	 * @return Whether the message was delivered successfully
	 */
    protected boolean sendMessage(String httpURL, LinkedHashMap<String, String> parameters, LinkedHashMap<String, String> headers, boolean encode)
    {
        response = "";
        URL url = null;
        HttpURLConnection connection = null;
        DataOutputStream dataOut = null;
        BufferedReader dataIn = null;
        String message = "";
        String str="";

        try
        {
            url = new URL(httpURL);
        }
        catch (MalformedURLException me)
        {
        	// log error
        	superlogger.warn("LOG_HTTP_TRANSPORT_ERROR", "MALFORMED_URL");
            return false;
        }

        try
        {
            // sending request
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(configGroup.getLong(T_TIMEOUT).intValue());

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Encoding", "UTF-8");
            if (headers != null)
            {
                for (String key : headers.keySet())
                {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            dataOut = new DataOutputStream(connection.getOutputStream());

            Iterator<String> iter = parameters.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next().toString();
                String value = encode ? URLEncoder.encode(parameters.get(key), "UTF8") : parameters.get(key);
                dataOut.writeBytes(key+"="+ value);
                message = message.concat(key+"="+ value);
                if (iter.hasNext())
                {
                    dataOut.writeBytes("&");
                    message = message.concat("&");
                }
            }

            dataOut.flush();
            dataOut.close();

            // get response code
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // get the result as a string
                dataIn = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result = true;
                response = "";

                str = dataIn.readLine();
                while (str != null)
                {
                    response = response.concat(str)+"\n";
                    str = dataIn.readLine();
                }
            }
            else
            {
                // log error response code and connection response message
            	superlogger.warn("LOG_HTTP_TRANSPORT_ERROR", String.valueOf(responseCode) + " " +connection.getResponseMessage());
                result = false;
                return false;
            }

        }
        catch (IOException e)
        {
            // log communication errors
        	superlogger.warn("LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage());
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(dataOut);
            IOUtils.closeQuietly(dataIn);
        }

        return result;
    }

    public String getResponse()
    {
        return response;
    }
}
