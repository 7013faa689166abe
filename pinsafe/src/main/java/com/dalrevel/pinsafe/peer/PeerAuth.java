/*
 * Forwards login, PIN change, reset and session start requests for users that PeerManager maps to
 * a peer. Each operation follows the same path. It looks up the user's Peer, builds an SASRequest
 * with requestXML carrying that peer's secret, posts it with agentXml and reads the reply with one
 * AgentResponseParser kept for the object's life. _error, getWarnings and getThirdPartyReturn all
 * reflect the most recent call, so they belong to the operation just made and are replaced by the
 * next one. Exceptions are caught and turned into the PEER_AUTH_ERROR codes, and the operations
 * return false, null or an empty string instead of throwing.
 */
package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.agent.AgentResponseParser;
import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.session.Session;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements authentication requests passed to PEER agents, to be connected to PINsafe servers.
 */
public class PeerAuth implements Auth
{
   //constants
   private static final String AGENT_VERSION = "3.1";
   /**
    * Codes placed in _error. GENERAL covers any exception outside reply parsing.
    * SECURITYSTRINGS_NOT_SUPPORTED is set by securityStrings. XML is set when a reply cannot be
    * parsed.
    */
   public static final String PEER_AUTH_ERROR_GENERAL = "PEER_AUTH_ERROR_GENERAL";
   public static final String PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED = "PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED";
   public static final String PEER_AUTH_ERROR_XML = "PEER_AUTH_ERROR_XML"; //Error in XML

   //logging
   private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerAuth.class);

   //variables
   private String _error;
   /**
    * A single parser reused for every call. It holds the last parsed reply, which the warning and
    * third-party getters read.
    */
   private AgentResponseParser agentParser;

   //public interface

   public static boolean handlesUser(String username)
   {
      // True exactly when PeerManager.hasUserPeer is true for this username.
      logger.debugEntering(username);
      boolean result = PeerManager.hasUserPeer(username);
      logger.debugLeaving(result);
      return result;
   }

   public PeerAuth()
   {
      logger.debugEntering();
      agentParser = new AgentResponseParser();
      logger.debugLeaving();
   }

   /**
    * Sends the old and new PIN and OTC values as a "changepin" request and returns true only for a
    * PASS result.
    */
   public boolean changePIN(String source, String username, String oldPIN,
         String newPIN, String oldOTC, String newOTC, Hashtable<String, String> thirdParty)
   {
      //initialisation
      boolean result = false;
      try
      {
         //initialisation (log third party before password translation)
         logger.debugEntering(source, username, thirdParty);

         //create elements to add to request
         Element elemOldPIN = new Element("Password", XmlEncoder.
            encode(oldPIN));
         Element elemNewPIN = new Element("NewPassword", XmlEncoder.encode(
            newPIN));
         Element elemOldOTC = new Element("OTC", XmlEncoder.encode(oldOTC));
         Element elemNewOTC = new Element("NewOTC", XmlEncoder.encode(newOTC));

         //send request to peer
         Peer peer = PeerManager.getUserPeer(username);
         StringBuffer content = new StringBuffer();
         content.append(elemOldPIN).append(elemNewPIN).append(elemOldOTC).
            append(elemNewOTC);
         String response = peer.agentXml(requestXML(peer.getSecret(), source,
            "changepin", username, content.toString(), thirdParty));

         //parse response
         if (response == null)
         {
            //error in communication
            _error = peer.getError();
         }
         else
         {
            //parse response
            try
            {
               agentParser.parse(response);
               result = agentParser.getResult().equalsIgnoreCase("PASS");
               // The parser's error text is copied even after a PASS, which replaces any earlier
               // error with the one for this reply.
               _error = agentParser.getError();
            }
            catch (Exception e)
            {
               //error in response
               _error = PEER_AUTH_ERROR_XML;
            }
         }
      }
      catch (Exception e)
      {
         //log exception
         logger.warn("LOG_LOGIN_EXCEPTION", username, e);
         _error = PEER_AUTH_ERROR_GENERAL;
      }

      //return result
      logger.debugLeaving(result);
      return result;
   }

   public String getError()
   {
      //tracing
      logger.debugEntering();

      //trace result
      logger.debugLeaving(_error);

      //return response
      return _error;
   }

   /**
    * Returns the third-party data from the most recently parsed reply.
    */
   public Hashtable<String, String> getThirdPartyReturn()
   {
      //tracing
      logger.debugEntering();

      //trace result
      Hashtable<String, String> result = agentParser.getThirdPartyReturn();
      logger.debugLeaving(result);

      //return response
      return result;
   }

   public ArrayList<String> getWarnings()
   {
      //tracing
      logger.debugEntering();

      //trace result
      ArrayList<String> result = agentParser.getWarnings();
      logger.debugLeaving(result);

      //return response
      return result;
   }

   /**
    * Works like changePIN, with a "login" action carrying the Password and OTC elements.
    */
   public boolean login(String source, String username, String password,
         String OTC, Hashtable<String, String> thirdParty)
   {
      boolean result = false;

      try
      {
         //initialisation (log third party before password translation)
         logger.debugEntering(source, username, thirdParty);

         //create elements to add to request
         Element elemPassword = new Element("Password", XmlEncoder.encode(
            password));
         Element elemOTC = new Element("OTC", XmlEncoder.encode(OTC));

         //send request to peer
         Peer peer = PeerManager.getUserPeer(username);
         StringBuffer content = new StringBuffer();
         content.
            append(elemPassword).append(elemOTC);
         String response = peer.agentXml(requestXML(peer.getSecret(), source,
            "login", username, content.toString(), thirdParty));

         //parse response
         if (response == null)
         {
            //error in communication
            _error = peer.getError();
         }
         else
         {
            //parse response
            try
            {
               agentParser.parse(response);
               result = agentParser.getResult().equalsIgnoreCase("PASS");
               _error = agentParser.getError();
            }
            catch (Exception e)
            {
               //error in response
               _error = PEER_AUTH_ERROR_XML;
            }
         }
      }
      catch (Exception e)
      {
         //log exception
         logger.warn("LOG_LOGIN_EXCEPTION", username, e);
         _error = PEER_AUTH_ERROR_GENERAL;
      }

      //trace result
      logger.debugLeaving(result);

      //return response
      return result;
   }

   //private interface

   private String requestXML(String secret, String source, String action,
         String username, String elements, Hashtable<String, String> thirdParty)
   {
      //tracking
      logger.debugEntering(action, username, elements, thirdParty);

      //create xml doc
      Element elem = new Element("SASRequest").addContent(new Element("Version",
         AGENT_VERSION)).addContent(new Element("Secret", XmlEncoder.encode(
         secret))).addContent(new Element("Source", XmlEncoder.encode(source))).
         addContent(new Element("Action", XmlEncoder.encode(action))).addContent(
         new Element("Username", XmlEncoder.encode(username)));
      // The children come in a fixed order: Version, Secret, Source, Action and Username, then the
      // optional elements string and one Thirdparty per map entry.
      if (elements != null)
      {
         elem.addContent(elements);
      }
      // Hashtable key order is unspecified, so the Thirdparty entries may appear in any order. For
      // example, key "lang" with value "en" becomes a Thirdparty holding Name "lang" and Data
      // "en", both XML-encoded.
      if (thirdParty != null)
      {
         //add thirdparty parameters
         Iterator<String> names = thirdParty.keySet().iterator();
         while (names.hasNext())
         {
            //get name
            String name = names.next();

            //create element
            elem.addContent(new Element("Thirdparty").addContent(new Element(
               "Name", XmlEncoder.encode(name))).addContent(new Element(
               "Data", XmlEncoder.encode(thirdParty.get(name)))));
         }
      }

      //convert xml doc to string
      String result = elem.toXML("1.0", "UTF-8");

      //return response
      logger.debugLeaving(result);
      return result;
   }

   /**
    * Sends a "reset" request holding the XML-encoded reset code, with the same error handling as
    * login.
    */
   public boolean reset(String source, String username, String resetCode, Hashtable<String, String> thirdParty)
   {
      //initialise
      boolean result = false;

      //logging
      try
      {
         //tracing
         logger.debugEntering(source, username, thirdParty);

         //create elements to add to request
         Element elem = new Element("ResetCode", XmlEncoder.encode(resetCode));

         //send request to peer
         Peer peer = PeerManager.getUserPeer(username);
         String response = peer.agentXml(requestXML(peer.getSecret(), source,
            "reset", username, elem.toString(), thirdParty));

         //parse response
         if (response == null)
         {
            //error in communication
            _error = peer.getError();
         }
         else
         {
            //parse response
            try
            {
               agentParser.parse(response);
               result = agentParser.getResult().equalsIgnoreCase("PASS");
               _error = agentParser.getError();
            }
            catch (Exception e)
            {
               //error in response
               _error = PEER_AUTH_ERROR_XML;
            }
         }
      }
      catch (Exception e)
      {
         //exception
         logger.warn("LOG_RESET_EXCEPTION", username, e);
         _error = PEER_AUTH_ERROR_GENERAL;
      }

      //trace result
      logger.debugLeaving(result);

      //return result
      return result;
   }

   /**
    * Sends a "resetcode" request with no extra elements; only the source, username and third-party
    * data go with the action.
    */
   public boolean resetCode(String source, String username, Hashtable<String, String> thirdParty)
   {
      boolean result = false;
      try
      {
         //trace
         logger.debugEntering(source, username, thirdParty);

         //send request to peer
         Peer peer = PeerManager.getUserPeer(username);
         String response = peer.agentXml(requestXML(peer.getSecret(), source,
            "resetcode", username, null, thirdParty));

         //parse response
         if (response == null)
         {
            //error in communication
            _error = peer.getError();
         }
         else
         {
            //parse response
            try
            {
               agentParser.parse(response);
               result = agentParser.getResult().equalsIgnoreCase("PASS");
               _error = agentParser.getError();
            }
            catch (Exception e)
            {
               //error in response
               _error = PEER_AUTH_ERROR_XML;
            }
         }
      }
      catch (Exception e)
      {
         //exception
         logger.warn("LOG_RESETCODE_EXCEPTION", username, e);
         _error = PEER_AUTH_ERROR_GENERAL;
      }

      //trace result
      logger.debugLeaving(result);

      //return result
      return result;
   }

   /**
    * Never contacts the peer. It always returns an empty string and sets the not-supported error.
    */
   public String securityStrings(String source, String username,
   Hashtable<String, String> thirdParty)
   {
      //error - security string not supported
      logger.debugEntering(source, username, thirdParty);
      _error = PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED;
      logger.debugLeaving("");
      return "";
   }

   /**
    * Starts a session on the user's peer and records it locally through SessionQueue under the
    * peer's name. It returns null when no session id comes back or any step fails.
    */
   public Session sessionStart(String source, String username, Hashtable<String, String> thirdParty)
   {
      //initialise
      Session result = null;

      try
      {
         //trace
         logger.debugEntering(source, username, thirdParty);

         //send request to peer
         Peer peer = PeerManager.getUserPeer(username);
         String response = peer.agentXml(requestXML(peer.getSecret(), source,
            "sessionstart", username, null, thirdParty));

         //parse response
         if (response == null)
         {
            //error in communication
            _error = peer.getError();
         }
         else
         {
            //parse response
            try
            {
               agentParser.parse(response);
               String sessionID = agentParser.getSessionId();
               _error = agentParser.getError();

               //create session object
               if (sessionID.length() > 0)
               {
                  //create new session
                  result = SessionQueue.createPeerSession(username, sessionID,
                     peer.getName());
               }
            }
            catch (Exception e)
            {
               //error in response
               _error = PEER_AUTH_ERROR_XML;
            }
         }
      }
      catch (Exception e)
      {
         //exception
         logger.warn("LOG_SESSIONSTART_EXCEPTION", username, e);
         _error = PEER_AUTH_ERROR_GENERAL;
      }

      //trace result
      if (result != null)
      {
         logger.debugLeaving(result.getSessionID());
      }
      else
      {
         logger.debugLeaving("");
      }

      //return result
      return result;
   }

}
