/*
 * Builds and sends one AgentXML action at a time and reads back its result. The constructor
 * installs an envelope holding Version and Secret. A caller then invokes one action method, which
 * appends Action, Username and the action's own elements, and then calls send. Afterwards it reads
 * getAgentResult, getAgentError or getSessionId, all taken from the shared AgentResponseParser.
 * Send always replaces the envelope afterwards, so the object can be reused for another action.
 */
package com.dalrevel.pinsafe.client.agent;

import com.dalrevel.pinsafe.client.AbstractXmlRequest;
import com.dalrevel.pinsafe.server.agent.AgentResponseParser;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AgentXmlRequest extends AbstractXmlRequest
{
   /**
    * One parser for the object's lifetime; each send that the base class reports as successful
    * feeds it the new response, and the getters read from it.
    */
   private AgentResponseParser parser = new AgentResponseParser();
   /**
    * Kept so that requestElement can rebuild the envelope after each send.
    */
   private String secret;

   public AgentXmlRequest(String server, String secret)
   {
      super(server, AgentAPI.PATH_AGENT_XML);
      this.secret = secret;
      setRequest(requestElement());
   }

   @Override
   public boolean actionSucceeded()
   {
      // Calling equals on the constant means a null result yields false rather than a
      // NullPointerException.
      return AgentAPI.AGENT_XML_PASS.equals(parser.getResult());
   }

   /**
    * Adds Action, Username, then Password; the public action methods append their extra elements
    * after calling it.
    */
   private void agentUserPasswordRequest(String action, String username, String password)
   {
      agentUserRequest(action, username);
      addContent(new Element(AgentAPI.PASSWORD, password));
   }

   private void agentUserRequest(String action, String username)
   {
      addContent(new Element(AgentAPI.ACTION, action));
      addContent(new Element(AgentAPI.USERNAME, username));
   }

   public void changePIN(String username, String password, String newPassword, String oneTimeCode, String newOneTimeCode)
   {
      agentUserPasswordRequest(AgentAPI.ACTION_CHANGE_PIN, username, password);
      addContent(new Element(AgentAPI.NEW_PASSWORD, newPassword));
      addContent(new Element(AgentAPI.OTC, oneTimeCode));
      addContent(new Element(AgentAPI.NEW_OTC, newOneTimeCode));
   }

   public String getAgentError()
   {
      return parser.getError();
   }

   public String getAgentResult()
   {
      return parser.getResult();
   }

   public String getSessionId()
   {
      return parser.getSessionId();
   }

   public void login(String username, String password, String oneTimeCode)
   {
      agentUserPasswordRequest(AgentAPI.ACTION_LOGIN, username, password);
      addContent(new Element(AgentAPI.OTC, oneTimeCode));
   }

   /**
    * A response that cannot be parsed still leaves send returning true, so callers must check
    * actionSucceeded or getAgentResult rather than the send result.
    */
   private void parse()
   {
      // Parse failures are ignored
      try {
         parser.parse(getResponse());
      } catch ( ParserConfigurationException x ) {
      } catch ( SAXException x ) {
      } catch ( IOException x ) {
      }
   }

   public void provision(String username, String password, String provisionCode)
   {
      agentUserPasswordRequest(AgentAPI.ACTION_PROVISION, username, password);
      addContent(new Element(AgentAPI.PROVISION_CODE, provisionCode));
   }

   public void provisionCode(String username)
   {
      agentUserRequest(AgentAPI.ACTION_PROVISION_CODE, username);
   }

   public void getProvisionURL(String username)
   {
      agentUserRequest(AgentAPI.ACTION_GET_PROVISION_URL, username);
   }

   private Element requestElement()
   {
      return new Element(AgentAPI.SAS_REQUEST).addContent(new Element(AgentAPI.VERSION, AgentAPI.AGENT_XML_VERSION)).addContent(new Element(AgentAPI.SECRET, secret));
   }

   public void reset(String username, String resetCode)
   {
      agentUserRequest(AgentAPI.ACTION_RESET, username);
      addContent(new Element(AgentAPI.RESET_CODE, resetCode));
   }

   public void resetCode(String username)
   {
      agentUserRequest(AgentAPI.ACTION_RESET_CODE, username);
   }

   /**
    * Unlike the other actions, this one carries an Id instead of a Username.
    */
   public void securityStrings(String id)
   {
      addContent(new Element(AgentAPI.ACTION, AgentAPI.ACTION_SECURITY_STRINGS));
      addContent(new Element(AgentAPI.ID, id));
   }

   @Override
   public boolean send()
   {
      try {
         // Parse only when the base class reports the exchange succeeded; otherwise the parser
         // keeps whatever it held before.
         if ( super.send() ) {
            parse();
            return true;
         }
         return false;
      } finally {
         // Runs on success, failure or exception, so the next action method starts from a fresh
         // envelope holding only Version and Secret.
         setRequest(requestElement());
      }
   }

   public void startSession(String username)
   {
      agentUserRequest(AgentAPI.ACTION_SESSION_START, username);
   }

   public void oathSync(String username, String otp1, String otp2)
   {
      agentUserRequest(AgentAPI.ACTION_OATH_SYNC, username);
      addContent(new Element(AgentAPI.OTP1, otp1));
      addContent(new Element(AgentAPI.OTP2, otp2));
   }

}
