/*
 * Represents one remote peer server, reached over HTTP or HTTPS, and wraps the calls made to it.
 * The constructor builds a base URL once, and each request adds an action name to it. XML
 * documents are POSTed through postRequest, while image and text lookups are GETs through
 * getInputStream and getString. Peer-level requests are wrapped by requestXML in a PeerRequest
 * carrying the shared secret, and their replies are read with PeerResponseParser. Failures never
 * throw out of these network calls: they return null or false and leave a message in _error.
 */
package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;

public class Peer
{
   //logging
   private static PINsafeLogger logger = PINsafeLogger.getLogger(Peer.class);

   //variables
   private String _error;
   private String _name;
   private String _secret;
   /**
    * Starts as the constructor argument and is replaced by the value from a successful getUsers
    * reply.
    */
   private  boolean _sensitivity;
   /**
    * Base address ending in a slash; every request adds its action name to it.
    */
   private String peerURL;

   //public interface

   public Peer(String name, String server, int port, boolean ssl,
         String context, String secret, boolean sensitivity)
   {
      // Only the address parts and the name are traced, so the secret does not reach the debug
      // log.
      logger.debugEntering(name, server, port, ssl, context);
      //store variables
      _name = name;
      _secret = secret;
      _sensitivity = sensitivity;

      //create peer url
      if (ssl)
      {
         peerURL = "https://";
      }
      else
      {
         peerURL = "http://";
      }
      peerURL += server + ":" + port + "/" + context + "/";
      logger.debugLeaving();
   }

   /**
    * Posts the caller's request unchanged and returns the raw reply body, or null with _error set
    * by postRequest.
    */
   public String agentXml(String request)
   {
      logger.debugEntering(request);
      String result = postRequest("AgentXML", request);
      logger.debugLeaving(result);
      return result;
   }

   /**
    * Fetches text from the DCMessage action by GET and returns null on any failure.
    */
   public String dcMessage(String sessionID, String username)
   {
      //entering
      logger.debugEntering(sessionID, username);

      //initialise
      String result = null;
      try
      {
         //create intial request parms
         String action = "DCMessage";
         // The session id takes precedence when both values are given. If both are null,
         // URLEncoder.encode throws a NullPointerException, which the catch turns into a null
         // result.
         if (sessionID != null)
         {
            //use session id, if set
            action = action + "?sessionid="
               + URLEncoder.encode(sessionID, "UTF-8");
         }
         else
         {
            //use username
            action = action + "?username="
               + URLEncoder.encode(username, "UTF-8");
         }

         //make request
         result = getString(action);
      }
      catch (Exception e)
      {
      //something went wrong, result stays null
      }

      //return result
      logger.debugLeaving(result);
      return result;
   }

   public String getError()
   {
      logger.debugEntering();
      logger.debugLeaving(_error);
      return _error;
   }

   public String getName()
   {
      logger.debugEntering();
      logger.debugLeaving(_name);
      return _name;
   }

   /**
    * The leaving trace is given no value, so the secret is not logged.
    */
   public String getSecret()
   {
      logger.debugEntering();
      logger.debugLeaving();
      return _secret;
   }

   public boolean getSensitivity()
   {
      logger.debugEntering();
      logger.debugLeaving(_sensitivity);
      return _sensitivity;
   }

   /**
    * Requests the user list with a "getusers" PeerRequest. On a PASS reply it refreshes
    * _sensitivity and returns the parsed users. Otherwise it returns null, with _error set by the
    * parser, as "PEER_ERROR_XML", or by postRequest.
    */
   public Collection<String> getUsers()
   {
      HashSet<String> users = null;
      logger.debugEntering();
      String response = postRequest("PeerXML", requestXML("getusers", null));
      if (response != null)
      {
         try
         {
            PeerResponseParser parser = new PeerResponseParser();
            parser.parse(response);
            // If getResult returned null, this call would throw and be reported as
            // "PEER_ERROR_XML".
            if (parser.getResult().equalsIgnoreCase("PASS"))
            {
               _sensitivity = parser.getSensitivity();
               users = parser.getUsers();
            }
            else
            {
               _error = parser.getError();
            }
         }
         catch (Exception e)
         {
            //error in response
            _error = "PEER_ERROR_XML";
         }
      }
      logger.debugLeaving(users);
      return users;
   }

   /**
    * Follows the same lookup as dcMessage against SCImage, but returns the open body stream; the
    * caller must close it.
    */
   public InputStream scImage(String sessionID, String username)
   {
      //entering
      logger.debugEntering(sessionID, username);

      //initialise
      InputStream result = null;
      try
      {
         //create intial request parms
         String action = "SCImage";
         if (sessionID != null)
         {
            //use session id, if set
            action = action + "?sessionid="
               + URLEncoder.encode(sessionID, "UTF-8");
         }
         else
         {
            //use username
            action = action + "?username="
               + URLEncoder.encode(username, "UTF-8");
         }

         //make request
         result = getInputStream(action);
      }
      catch (Exception e)
      {
      //something went wrong, result stays null
      }

      //return result
      logger.debugLeaving(result);
      return result;
   }

   public String scText(String sessionID, String username)
   {
      //entering
      logger.debugEntering(sessionID, username);

      //initialise
      String result = null;
      try
      {
         //create intial request parms
         String action = "SCText";
         if (sessionID != null)
         {
            //use session id, if set
            action = action + "?sessionid="
               + URLEncoder.encode(sessionID, "UTF-8");
         }
         else
         {
            //use username
            action = action + "?username="
               + URLEncoder.encode(username, "UTF-8");
         }

         //make request
         result = getString(action);
      }
      catch (Exception e)
      {
      //something went wrong, result stays null
      }

      //return result
      logger.debugLeaving(result);
      return result;
   }

   /**
    * Sends the names and the case flag as a "setusers" PeerRequest. It returns true only when the
    * reply result is PASS, compared ignoring case.
    */
   public boolean setUsers(Collection<String> users, boolean sensitivity)
   {
      //initialise
      boolean result = false;

      //tracing
      logger.debugEntering(users);

      //create users section
      Element elem = new Element("Users", new String[][]
            {
         {"casesensitive", sensitivity + ""}
            });
      // This loop runs outside any try block, so a null collection throws to the caller. Each name
      // is XML-encoded before it is added.
      for (String user : users)
      {
         elem.addContent(new Element("User", XmlEncoder.encode(user)));
      }

      //make request
      String response = postRequest("PeerXML", requestXML("setusers", elem.
         toString()));

      //process response
      if (response != null)
      {
         try
         {
            PeerResponseParser parser = new PeerResponseParser();
            parser.parse(response);
            result = parser.getResult().equalsIgnoreCase("PASS");
            if (!result)
            {
               _error = parser.getError();
            }
         }
         catch (Exception e)
         {
            //error in response
            _error = "PEER_ERROR_XML";
         }
      }

      //return result
      logger.debugLeaving(result);
      return result;
   }

   //private interface

   private InputStream getInputStream(String action)
   {
      //initialise
      InputStream result = null;

      //tracing
      logger.debugEntering(action);

      // Opens a GET to the base URL plus the action and returns the body stream, still open, only
      // for HTTP 200. Any other status stores "code: message" in _error, e.g. "404: Not Found". An
      // exception stores its localized message. In both cases the method returns null.
      try
      {
         //open connection to peer
         URL url = new URL(peerURL + action);
         HttpURLConnection connection = (HttpURLConnection) url.
            openConnection();
         connection.setDoInput(true);
         connection.setDoOutput(false);
         connection.setUseCaches(false);
         connection.setRequestMethod("GET");

         //get response code
         int responseCode = connection.getResponseCode();
         if (responseCode == HttpURLConnection.HTTP_OK)
         {
            result = connection.getInputStream();
         }
         else
         {
            //communication error
            _error = responseCode + ": " + connection.getResponseMessage();
         }
      }
      catch (Exception e)
      {
         //communication error
         _error = e.getLocalizedMessage();
         result = null;
      }

      //log result
      logger.debugLeaving(result);

      //return response
      return result;
   }

   private String getString(String action)
   {
      //initialise
      String result = null;

      //tracing
      logger.debugEntering(action);
      try
      {
         //get input stream
         InputStream input = getInputStream(action);
         if (input != null)
         {
            // The body is read in 512-character chunks until read returns -1. The reader is given
            // no charset, so it decodes with the platform default.
            int size = 512;
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[size];
            int count;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
               input));
            try
            {
               while ((count = reader.read(chars)) > 0)
               {
                  buffer.append(chars, 0, count);
               }
            }
            finally
            {
               // Closing the reader closes the connection stream too, and the finally block does
               // this even when a read throws.
               reader.close();
            }
            //get response as string
            result = buffer.toString();
         }
      }
      catch (Exception e)
      {
         //communication error
         _error = e.getLocalizedMessage();
         result = null;
      }

      //log result
      logger.debugLeaving(result);

      //return response
      return result;
   }

   /**
    * Posts a body to the base URL plus the action and returns a 200 reply as a string. Otherwise
    * it returns null, with _error set as in getInputStream.
    */
   private String postRequest(String action, String request)
   {
      //initialise
      String result = null;

      //tracing
      logger.debugEntering(action, request);

      try
      {
         //open connection to peer
         URL url = new URL(peerURL + action);
         HttpURLConnection connection = (HttpURLConnection) url.
            openConnection();
         connection.setDoInput(true);
         connection.setDoOutput(true);
         connection.setUseCaches(false);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");
         connection.setRequestProperty("Content-Encoding", "UTF-8");
         DataOutputStream streamOut = new DataOutputStream(connection.
            getOutputStream());
         try
         {
            // The whole body is URL-encoded first, so every character is ASCII and writeBytes,
            // which keeps only the low byte of each char, loses nothing. For example, "<a b>" is
            // sent as "%3Ca+b%3E".
            streamOut.writeBytes(URLEncoder.encode(request, "UTF-8"));
            streamOut.flush();
         }
         finally
         {
            streamOut.close();
         }

         //get response code
         int responseCode = connection.getResponseCode();
         if (responseCode == HttpURLConnection.HTTP_OK)
         {
            //get response as string
            BufferedReader streamIn = new BufferedReader(new InputStreamReader(
               connection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            try
            {
               // readLine drops line terminators, so a multi-line reply is returned joined into
               // one line.
               while ((line = streamIn.readLine()) != null)
               {
                  buffer.append(line);
               }
            }
            finally
            {
               streamIn.close();
            }
            result = buffer.toString();
         }
         else
         {
            //communication error
            _error = responseCode + ": " + connection.getResponseMessage();
         }
      }
      catch (Exception e)
      {
         //communication error
         _error = e.getLocalizedMessage();
         result = null;
      }

      //log result
      logger.debugLeaving(result);

      //return response
      return result;
   }

   /**
    * Holds the XML-encoded secret, the action and, when given, the parameters string exactly as
    * already built, serialized as XML 1.0 with UTF-8.
    */
   private String requestXML(String action, String parameters)
   {
      logger.debugEntering(action, parameters);
      Element elem = new Element("PeerRequest").addContent(new Element(
         "Secret", XmlEncoder.encode(_secret))).addContent(new Element("Action",
         action));
      if (parameters != null)
      {
         elem.addContent(parameters);
      }
      String request = elem.toXML("1.0", "UTF-8");
      logger.debugLeaving(request);
      return request;
   }
}
