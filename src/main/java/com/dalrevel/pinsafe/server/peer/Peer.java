/*
 * Client for another server, reached under a base URL that the constructor builds once. Plain
 * reads (dcMessage, scText, scImage) are GET requests through getInputStream. XML exchanges
 * (agentXml, getUsers, setUsers) are POSTs through postRequest. getUsers and setUsers wrap their
 * action in a PeerRequest element carrying the shared secret and parse the reply with
 * PeerResponseParser. No method throws on failure: each returns null or false and stores a message
 * in _error for getError to read. _error is overwritten by the next failure and never cleared on
 * success, so it can describe an earlier call.
 */
package com.dalrevel.pinsafe.server.peer;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.tuple.Tuple;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Peer
{
   private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(Peer.class);

   private String peerURL;
   /**
    * Holds either an HTTP code with its message, an exception message, the parser's error text, or
    * the key PEER_ERROR_XML.
    */
   private String _error;
   private final String _name;
   private final String _secret;
   /**
    * Starts as the constructor argument and is replaced by the peer's value whenever getUsers
    * succeeds.
    */
   private boolean _sensitivity;

   public Peer(String name, String host, int port, boolean ssl, String context, String secret,
         boolean sensitivity)
   {
      _name = name;
      _secret = secret;
      _sensitivity = sensitivity;
      if (ssl)
         peerURL = "https://";
      else
         peerURL = "http://";

      // The trailing slash is required because callers append paths with no separator of their
      // own.
      peerURL += host + ":" + port + "/" + context + "/";
   }

   public String agentXml(String agentRequest)
   {
      // Sends the request unchanged apart from URL encoding, and returns the reply body or null on
      // failure.
      return postRequest("AgentXML", agentRequest);
   }

   /**
    * A non-null sessionID takes precedence, and username is sent only when sessionID is null.
    */
   public String dcMessage(String sessionID, String username)
   {
      String response = null;

      try
      {
         String path = "DCMessage";

         if (sessionID != null)
            path += "?sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
         else
            path += "?username=" + URLEncoder.encode(username, "UTF-8");

         response = getString(path);
      } catch (UnsupportedEncodingException x)
      {
         // The Java platform always supports UTF-8, so this path is not expected to run; the
         // method would then return null.
         LOGGER.warn("UNSUPPORTED_ENCODING_UTF8", x);
      }

      return response;
   }

   public String getError()
   {
      return _error;
   }

   /**
    * Returns the body stream with its content type only for status 200; any other status or an I/O
    * error gives null and sets _error. The caller owns the returned stream and must close it.
    * getResponseCode is what actually sends the request.
    */
   private Tuple<InputStream, String> getInputStream(String path)
   {
      try
      {
         URL url = new URL(peerURL + path);
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setDoInput(true);
         conn.setDoOutput(false);
         conn.setUseCaches(false);
         conn.setRequestMethod("GET");

         int responseCode = conn.getResponseCode();

         if (responseCode == HttpURLConnection.HTTP_OK)
         {
            return new Tuple<InputStream, String>(conn.getInputStream(), conn.getContentType());
         }
         else
         {
            _error = responseCode + ": " + conn.getResponseMessage();
            return null;
         }
      }
      catch (IOException x)
      {
         _error = x.getLocalizedMessage();
         return null;
      }
   }

   public String getName()
   {
      return _name;
   }

   public String getSecret()
   {
      return _secret;
   }

   public boolean getSensitivity()
   {
      return _sensitivity;
   }

   /**
    * Reads the whole body in 512-character chunks and returns it, or null if the request or the
    * read fails. InputStreamReader is built without a charset, so the platform default decodes the
    * bytes.
    */
   private String getString(String path)
   {
      String response = null;

      try
      {
         Tuple<InputStream, String> t = getInputStream(path);

         if (t != null)
         {
            StringBuffer b = new StringBuffer();
            char[] buff = new char[512];
            int n;

            BufferedReader r = new BufferedReader(new InputStreamReader(t.a()));

            try
            {
               while ((n = r.read(buff)) > 0)
                  b.append(buff, 0, n);
            }
            finally
            {
               // Closing the reader also closes the connection's input stream, even when a read
               // fails.
               r.close();
            }

            response = b.toString();
         }
      }
      catch (IOException x)
      {
         _error = x.getLocalizedMessage();
      }

      return response;
   }

   /**
    * Returns null when there is no reply, the XML cannot be parsed, or the result is not PASS.
    * Only on PASS does it update _sensitivity and return the list.
    */
   public Collection<String> getUsers()
   {
      String peerResponse;
      PeerResponseParser peerParser;
      Collection<String> users = null;
      String peerRequest = requestXML("getusers", null);
      peerResponse = postRequest("PeerXML", peerRequest);
      if (peerResponse != null)
      {
         try
         {
            peerParser = new PeerResponseParser();
            peerParser.parse(peerResponse);

            boolean result = peerParser.getResult().equalsIgnoreCase("PASS");

            if (result)
            {
               this._sensitivity = peerParser.getSensitivity();
               users = peerParser.getUsers();
            }
            else
            {
               _error = peerParser.getError();
            }
         }
         catch (SAXException e)
         {
            _error = "PEER_ERROR_XML";
         }
         catch (ParserConfigurationException e)
         {
            _error = "PEER_ERROR_XML";
         }
         catch (IOException e)
         {
            _error = "PEER_ERROR_XML";
         }
      }

      return users;
   }

   /**
    * Returns the reply body for status 200, otherwise null with _error set. The output stream is
    * written and closed before getResponseCode is read.
    */
   private String postRequest(String servlet, String request)
   {
      String response = null;

      try
      {
         URL url = new URL(peerURL + servlet);
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setDoInput(true);
         conn.setDoOutput(true);
         conn.setUseCaches(false);
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         conn.setRequestProperty("Content-Encoding", "UTF-8");

         DataOutputStream out = new DataOutputStream(conn.getOutputStream());
         try
         {
            // The whole request is URL-encoded with no field name. The encoded text is pure ASCII,
            // so writeBytes, which keeps only each char's low byte, loses nothing.
            out.writeBytes(URLEncoder.encode(request, "UTF-8"));
            out.flush();
         }
         finally
         {
            out.close();
         }

         int responseCode = conn.getResponseCode();

         if (responseCode == HttpURLConnection.HTTP_OK)
         {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuffer responseBuffer = new StringBuffer();
            String oneline;

            try
            {
               // readLine drops line terminators, so a multi-line reply is joined into one line
               // with no separators.
               while ((oneline = br.readLine()) != null)
                  responseBuffer.append(oneline);
            }
            finally
            {
               br.close();
            }

            response = responseBuffer.toString();
         }
         else
         {
            _error = responseCode + ": " + conn.getResponseMessage();
         }
      }
      catch (IOException x)
      {
         _error = x.getLocalizedMessage();
      }

      return response;
   }

   /**
    * Builds a PeerRequest element with the secret first, then the action, then any raw data.
    */
   private String requestXML(String action, String data)
   {
      Element e = new Element("PeerRequest")
            .addContent(new Element("Secret", _secret))
            .addContent(new Element("Action", action));

      if (data != null)
         e.addRaw(data);

      return e.toXML("1.0", "UTF-8");
   }

   /**
    * Returns the stream and content type for the caller to close, or null on failure.
    */
   public Tuple<InputStream, String> scImage(String sessionID, String username)
   {
      try
      {
         String path = "SCImage";

         if (sessionID != null)
            path += "?sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
         else
            path += "?username=" + URLEncoder.encode(username, "UTF-8");

         return getInputStream(path);
      }
      catch (UnsupportedEncodingException x)
      {
         LOGGER.warn("UNSUPPORTED_ENCODING_UTF8", x);
      }

      return null;
   }

   /**
    * Uses the same selection as dcMessage: sessionID when present, otherwise username.
    */
   public String scText(String sessionID, String username)
   {
      String response = null;

      try
      {
         String path = "SCText";

         if (sessionID != null)
            path += "?sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
         else
            path += "?username=" + URLEncoder.encode(username, "UTF-8");

         response = getString(path);
      } catch (UnsupportedEncodingException x)
      {
         LOGGER.warn("UNSUPPORTED_ENCODING_UTF8", x);
      }

      return response;
   }

   /**
    * Returns true only when the peer answers PASS. An empty collection sends a Users element with
    * no children, and a null collection throws NullPointerException in the loop.
    */
   public boolean setUsers(Collection<String> users, boolean sensitivity)
   {
      PeerResponseParser peerParser;
      String peerResponse;
      boolean result = false;

      // "" + sensitivity gives the attribute text true or false.
      Element setUsersData = new Element("Users", new String[][] {
            { "casesensitive", "" + sensitivity } });

      for (String username : users)
         setUsersData.addContent(new Element("User", username));

      String peerRequest = requestXML("setusers", setUsersData.toString());
      peerResponse = postRequest("PeerXML", peerRequest);

      if (peerResponse != null)
      {
         try
         {
            peerParser = new PeerResponseParser();
            peerParser.parse(peerResponse);
            result = peerParser.getResult().equalsIgnoreCase("PASS");
            if (!result)
            {
               _error = peerParser.getError();
            }
         }
         catch (SAXException e)
         {
            _error = "PEER_ERROR_XML";
         }
         catch (ParserConfigurationException e)
         {
            _error = "PEER_ERROR_XML";
         }
         catch (IOException e)
         {
            _error = "PEER_ERROR_XML";
         }
      }

      return result;
   }
}
