package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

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

/** 
 * Base class for HTTP PINsafe transports 
 * 
 */ 
public abstract class AbstractHttpTransport extends AbstractPINsafeTransport
{
  private static final PINsafeLogger superlogger =
        PINsafeLogger.getLogger(AbstractHttpTransport.class);
  private String response;

  /** True if the last request to the remote server returned HTTP 200 */
  boolean result;

  public AbstractHttpTransport(String configSectionName)
  {
    super(configSectionName);
  }

  public String getName()
  {
    return null;
  }

  /**
   * <p>Will send a HTTP request to the specified url. Will use the parameters map
   * to send any post values to the url.</p>
   * <p>{@link #getResponse()} will return the full response from the remote server.</p>
   * @param urlstring The URL of the server to send the request
   * @param parameters A Map who's keys are the name, and the value is the post value
   * @return true if a response was received, false otherwise [upon error].
   */
  protected boolean sendMessage(final String urlstring, LinkedHashMap<String, String> parameters)
  {
    // Cleared first, so every failure path leaves getResponse() returning an empty string.
    response = "";
    URL url;

    try
    {
      url = new URL(urlstring);
    }
    catch(MalformedURLException e)
    {
      url = null;
      superlogger.warn("LOG_HTTP_TRANSPORT_ERROR", "MALFORMED_URL");
      return false;
    }

    try
    {
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
      conn.setRequestProperty("Content-Encoding","UTF-8");

      DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
      boolean written = false;

      try
      {
        // Keys are written as they are and values are URL-encoded, in map order, joined by '&'. For
        // example, {to=a b, msg=x&y} gives to=a+b&msg=x%26y. A null map or value throws
        // NullPointerException, which is not caught here.
        Iterator<String> itr = parameters.keySet().iterator();
        String param = "";


        while(itr.hasNext())
        {
          String key = itr.next().toString();
          // writeBytes keeps only the low byte of each char. Encoded values are ASCII, so keys need
          // to be ASCII too.
          dos.writeBytes(key+"="+URLEncoder.encode(parameters.get(key),"UTF8"));

          param = param.concat(key+"="+URLEncoder.encode(parameters.get(key),"UTF8"));
          if(itr.hasNext())
          {
            dos.writeBytes("&");
            param = param.concat("&");
          }
        }

        // The body must be complete before getResponseCode(), which finishes the request.
        dos.flush();
        written = true;
      }
      finally
      {
        if(!written)
        {
          conn.disconnect();
        }
        dos.close();
      }

      int responseCode = conn.getResponseCode();


      // Only 200 counts as success; other 2xx codes such as 204 return false.
      if(responseCode != HttpURLConnection.HTTP_OK)
      {
        superlogger.warn("LOG_HTTP_TRANSPORT_ERROR",String.valueOf(responseCode)+" "+conn.getResponseMessage());
        result = false;
        return false;
      }
      else
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        result = true;
        response = "";
        String inputLine = in.readLine();

        while( inputLine != null )
        {
          // Lines are rejoined with \n, so CRLF endings become LF and a non-empty response always
          // ends in a newline.
          response = response.concat(inputLine).concat("\n");
          inputLine = in.readLine();
        }
      }

      return result;
    }
    catch(IOException e)
    {
      superlogger.warn("LOG_HTTP_TRANSPORT_ERROR",e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Will return the contents of the server's response [if valid]
   * @return the contents of the server's response [if valid]
   */
  public String getResponse()
  {
    return response;
  }
}
