package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.ssl.DummyHostnameVerifier;
import com.dalrevel.utility.ssl.SwivelSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * The superclass used as the base implementation for HTTP-based
 * message delivery transports using the the HTTP GET method.
 *
 */
public abstract class AbstractHttpGetTransport extends AbstractPINsafeTransport
{
    private static final PINsafeLogger superlogger = PINsafeLogger.getLogger(AbstractHttpGetTransport.class);

    private String response;

    @Override
    public String getName()
    {
        return null;
    }

    boolean result;

    private boolean ignoreCertificateErrors = false;

    private String sslProtocol;

    public String getResponse()
    {
        return response;
    }

    /**
     * Constructor
     *
     * @param sid The transport sid in the configuration
     */
    public AbstractHttpGetTransport(String sid)
    {
        super(sid);
    }

    /**
     * Get the character encoding used for the request parameters.
     * @return the encoding name
     */
    protected String getEncoding()
    {
        return "UTF8";
    }

    /**
     * @param ignore Whether certificate errors of an HTTPS gateway are ignored
     */
    protected void setIgnoreCertificateErrors(Boolean ignore)
    {
        ignoreCertificateErrors = ignore != null && ignore.booleanValue();
    }

    /**
     * @param protocol The SSL protocol used for an HTTPS gateway
     */
    protected void setSslProtocol(String protocol)
    {
        sslProtocol = protocol;
    }

    /**
     * Send the message via HTTP GET
     *
     * @param baseURL The URL to which the parameters are appended as a query string
     * @param parameters The request parameters
     * @return Whether the message was delivered successfully
     */
    protected boolean sendMessage(String baseURL, LinkedHashMap<String, String> parameters)
    {
        response = "";
        StringBuilder endurl = new StringBuilder(baseURL);
        Iterator<String> iter = parameters.keySet().iterator();

        if (iter.hasNext())
        {
            endurl.append("?");
        }

        while (iter.hasNext())
        {
            String key = iter.next().toString();
            try{endurl.append(key+"="+ URLEncoder.encode(parameters.get(key), getEncoding()));}catch(UnsupportedEncodingException e){}

            if (iter.hasNext())
            {
                endurl.append("&");
            }
        }

        URL url = null;
        HttpURLConnection connection = null;
        BufferedReader dataIn = null;
        String str="";

        try
        {
            url = new URL(endurl.toString());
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
            if (connection instanceof HttpsURLConnection && (ignoreCertificateErrors || sslProtocol != null))
            {
                HttpsURLConnection secureConnection = (HttpsURLConnection)connection;
                try
                {
                    secureConnection.setSSLSocketFactory(
                            SwivelSSLSocketFactory.createContext(ignoreCertificateErrors, sslProtocol).getSocketFactory());
                }
                catch (GeneralSecurityException e)
                {
                    superlogger.warn("LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage());
                    return false;
                }
                if (ignoreCertificateErrors)
                {
                    secureConnection.setHostnameVerifier(new DummyHostnameVerifier());
                }
            }
            connection.setUseCaches(false);

            connection.setRequestMethod("GET");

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
            IOUtils.closeQuietly(dataIn);
        }

        return result;
    }
}
