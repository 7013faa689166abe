package com.dalrevel.pinsafe.agent;

import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.PeerAuth;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.session.Session;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.user.LocalAuth;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Servlet that handles incoming agent XML requests and processes them.
 * 
 */
public final class AgentXML extends XmlServlet {
  
  private static final PINsafeLogger LOGGER = 
    PINsafeLogger.getLogger(AgentXML.class);
  
  // Constants
  /** The current PINsafe Agent XML API version. */
  private static final String AGENT_VERSION = "3.1";
  /** The string length of a security string. */
  private static final int SWIVLET_SECURITY_STRING_LENGTH = 10;
  /** The number of security strings to be generated. */
  private static final int SWIVLET_SECURITY_STRING_COUNT = 99;
  
  // Error strings
  /** User is not allowed to use the requesting agent. */
  private static final String AGENT_ERROR_AGENT_ACCESS = "AGENT_ERROR_AGENT_ACCESS";
  /** No authentication mechanism handles the user. */
  private static final String AGENT_ERROR_NO_AUTH = "AGENT_ERROR_NO_AUTH";
  /** Agent IP address or identifier is not whitelisted. */
  private static final String AGENT_ERROR_UNAUTHORIZED = "AGENT_ERROR_UNAUTHORIZED";
  /** Unknown action type. */
  private static final String AGENT_ERROR_ACTION_TYPE = "AGENT_ERROR_ACTION_TYPE";
  /** Agents XML Error. */
  private static final String AGENT_ERROR_XML = "AGENT_ERROR_XML";
  /** Agents requires username attribute. */
  private static final String AGENT_ERROR_NO_USERNAME = 
    "AGENT_ERROR_NO_USERNAME";
  
  /**
   * Prepares a fail XML response for a servlet invocation.
   *
   * @param reqParser Contains incoming request parameters.
   * @param code The error code used.
   * @return The fail XML response.
   */
  private String failXML(final AgentRequestParser reqParser, 
                         final String code) {
    LOGGER.debugEntering(reqParser, code);
    
    Element xml = new Element("SASResponse")
    .addContent(new Element("Version", AGENT_VERSION))
    .addContent(new Element("RequestID", reqParser.getRequestID()))
    .addContent(new Element("Result", "FAIL"));
  
    if(code != null && code.length() > 0) {
      xml.addContent(new Element("Error", code));
    }

    String result = xml.toXML();
    LOGGER.debugLeaving(result);
    return result;
  }
  
  /**
   * Prepares a pass XML response for a servlet invocation.
   *
   * @param reqParser Contains incoming request parameters.
   * @param warnings An ArrayList of warnings returned from various operations.
   * @param extras Any verbatim additional elements to be included in the return
   * XML.
   * @param thirdPartyData Third party data.
   * @return The pass XML response.
   */
  private String passXML(final AgentRequestParser reqParser, 
                         final ArrayList<String> warnings, 
                         final String extras, 
                         final Hashtable<String, String> thirdPartyData) {
    LOGGER.debugEntering(reqParser, warnings, extras, thirdPartyData);
    
    Element xml = new Element("SASResponse")
    .addContent(new Element("Version", AGENT_VERSION))
    .addContent(new Element("RequestID", reqParser.getRequestID()))
    .addContent(new Element("Result", "PASS"));

    if(warnings != null) {
      for (String warning : warnings) {
        xml.addContent(new Element("Warning", warning));
      }
    }
    if(extras != null) {
      xml.addContent(extras);
    }
    if(thirdPartyData != null) {
      for (Map.Entry<String, String> entry : thirdPartyData.entrySet()) {
        xml.addContent(new Element("ThirdParty")
                       .addContent(new Element("Name", entry.getKey()))
                       .addContent(new Element("Data", entry.getValue())));
      }
    }
    
    String result = xml.toXML();
    LOGGER.debugLeaving(result);
    return result;
  }
  
  /**
   * Checks to see if the agent handling this request has been whitelisted.
   *
   * @param ipAddress The IP address of the calling agent.
   * @param reqParser Contains incoming request parameters.
   * @return Returns the agent name if it has been whitelisted.
   */
  private String isPermitted(final String ipAddress, 
                             final AgentRequestParser reqParser) {
    LOGGER.debugEntering(ipAddress, reqParser);

    String name = null;
    
    // First check to see if this is a PING or security strings request.
    if(reqParser.getAction().equalsIgnoreCase("securitystrings") ||
       reqParser.getAction().equalsIgnoreCase("ping")) {
      // We allow these types of requests from agents that are not configured.
      name = "*";
    } else {
      // check with agent manager first
      name = AgentManager.getInstance().getAgentName(ipAddress, reqParser.getSecret());
      if(name != null) {
        // put agent name in to the NDC for logging
        NDC.push(name); 
      } else {
        // try against peer related servers
        name = PeerManager.getPeerName(ipAddress, reqParser.getSecret());
        if(name != null) {
          // put peer name in to the NDC for logging
          NDC.push(name); 
        } 
      }
    } 
    
    LOGGER.debugLeaving(name);
    return name;
  }
  
  /**
   * Changes the PIN within the appropriate datastore.
   *
   * @param auth The authentication interface.
   * @param agentName The name of the agent.
   * @param reqParser Contains authentication properties such as newPassword, 
   *                  oldPassword and third party data.
   * @return The response XML, containing a PASS response and potentially 
   *         warnings, or a FAIL response containing an error string.
   */
  private String changePIN(final Auth auth, 
                           final String agentName, 
                           final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);

    String result;
    ArrayList<String> alreadySet = null;
    String username = reqParser.getUsername();
    
    if(auth.changePIN(agentName, 
                      username, 
                      reqParser.getPassword(), 
                      reqParser.getNewPassword(), 
                      reqParser.getOTC(),
                      reqParser.getNewOTC(),
                      reqParser.getThirdPartyData())) {
      LOGGER.info("LOG_CHANGE_PIN_PASS", username);
      result = passXML(reqParser, auth.getWarnings(), null, auth.getThirdPartyReturn());
    } else {
      String error = auth.getError();
      if(error.length() == 0) {
        LOGGER.info("LOG_CHANGE_PIN_FAIL", username);
      } else {
        LOGGER.info("LOG_CHANGE_PIN_ERROR", 
                    username, LanguageStore.getPhrase(error));
      }
      result = failXML(reqParser, error);
    }
    
    LOGGER.debugLeaving(result);
    return result;
  }
    
  private String login(final Auth auth, 
                       final String agentName, 
                       final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);

    String result;
    ArrayList<String> alreadySet = null;
    String username = reqParser.getUsername();
    
    if(auth.login(agentName, 
                  username, 
                  reqParser.getPassword(), 
                  reqParser.getOTC(),
                  reqParser.getThirdPartyData())) {
      LOGGER.info("LOG_LOGIN_PASS", username);
      result = passXML(reqParser, auth.getWarnings(), null, auth.getThirdPartyReturn());
    } else {
      String error = auth.getError();
      if(error.length() == 0) {
        LOGGER.info("LOG_LOGIN_FAIL", username);
      } else {
        LOGGER.info("LOG_LOGIN_ERROR", 
                    username, 
                    LanguageStore.getPhrase(error));
      }
      result = failXML(reqParser, error);
    }
    
    LOGGER.debugLeaving(result);
    return result;
  }

  /**
   * Reset request processor.
   * 
   * @param auth An appropriate authentication mechanism.
   * @param agentName The contacting agent.
   * @param reqParser The request parser.
   * @return The return XML to be posted back to the client.
   */
  private String reset(final Auth auth, 
                       final String agentName, 
                       final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);
    
    String result;
    String username = reqParser.getUsername();
    
    if(auth.reset(agentName, 
                  username, 
                  reqParser.getResetCode(), 
                  reqParser.getThirdPartyData())) {
      LOGGER.info("LOG_RESET_PASS", username);
      result = passXML(reqParser, auth.getWarnings(), null, auth.getThirdPartyReturn());
    } else {
      String error = auth.getError();
      if(error.length() == 0) {
        LOGGER.info("LOG_RESET_FAIL", username);
      } else {
        LOGGER.info("LOG_RESET_ERROR", 
                    username, LanguageStore.getPhrase(error));
      }
      result = failXML(reqParser, error);
    }
    
    LOGGER.debugLeaving(result);
    return result;
  }
 
  /**
   * Reset code request processor.
   *
   * @param auth The authentication interface.
   * @param agentName The name of the agent.
   * @param reqParser Contains authentication properties.
   * @return The response XML, containing a PASS response and potentially 
   *         warnings, or a FAIL response containing an error string.
   */
  private String resetCode(final Auth auth, 
                           final String agentName, 
                           final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);

    String result;
    ArrayList<String> alreadySet = null;
    String username = reqParser.getUsername();
    
    if(auth.resetCode(agentName, username, reqParser.getThirdPartyData())) {
      LOGGER.info("LOG_RESETCODE_PASS", username);
      result = passXML(reqParser, auth.getWarnings(), null, auth.getThirdPartyReturn());
    } else {
      String error = auth.getError();
      if(error.length() == 0) {
        LOGGER.info("LOG_RESETCODE_FAIL", username);
      } else {
        LOGGER.info("LOG_RESETCODE_ERROR", 
                    username, LanguageStore.getPhrase(error));
      }
      result = failXML(reqParser, error);
    }
    
    LOGGER.debugLeaving(result);
    return result;
  }
 
  /**
   * Handles a user's security strings request. 
   *
   * @param auth The authentication mechanism
   * @param agentName The name of the remote agent
   * @param reqParser Contains incoming request parameters.
   * @return The return XML to be posted back to the client.
   */
  private String securityStrings(final Auth auth,
                                 final String agentName, 
                                 final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);

    String result;
    ArrayList<String> alreadySet = null;
    String username = reqParser.getUsername();
    Hashtable<String, String> thirdPartyData = reqParser.getThirdPartyData();
    String secStringsString = null;
    
    if(auth != null) {
      secStringsString = auth.securityStrings(agentName, username, thirdPartyData);
    }

    if(secStringsString != null && secStringsString.length() > 0) {
      LOGGER.info("LOG_SECURITY_STRINGS_PASS", username);
      Element elem = new Element("SecurityStrings", secStringsString);
      result = passXML(reqParser, 
                       auth.getWarnings(), 
                       elem.toString(), auth.getThirdPartyReturn());
    } else {
      if(auth != null ) {
        LOGGER.info("LOG_SECURITY_STRINGS_ERROR", 
                    username, LanguageStore.getPhrase(auth.getError()));
      }
      // return randomly generated security strings instead
      String[] secStrings = 
        Config.getSsg().create(SWIVLET_SECURITY_STRING_COUNT, 
                               SWIVLET_SECURITY_STRING_LENGTH);
      Element elem = new Element("SecurityStrings");
      for(int i = 0; i < secStrings.length; i++) {
        elem.addContent(secStrings[i]);
        elem.addContent(";");
      }
      result = passXML(reqParser, null, elem.toString(), null);
    }

    LOGGER.debugLeaving(result);
    return result;
  }
  
  /**
   * Session start request processor.
   * 
   * @param auth An appropriate authentication mechanism.
   * @param agentName The contacting agent.
   * @param reqParser The request parser.
   * @return The return XML to be posted back to the client.
   */
  private String sessionStart(final Auth auth, 
                              final String agentName, 
                              final AgentRequestParser reqParser) {
    LOGGER.debugEntering(auth, agentName, reqParser);
    
    String result;
    ArrayList<String> alreadySet = null;
    String username = reqParser.getUsername();
    
    Session session = auth.sessionStart(agentName, username, reqParser.getThirdPartyData());
    
    if(session != null) {
      LOGGER.info("LOG_SESSION_START_PASS", username);
      // is there any session context data?
      String sessionContext = reqParser.getSessionContext();
      if(sessionContext.length() > 0) {
        // get any outstanding SessionStart's for the user
        Session sessionStart = SessionQueue.getSession(username);
        if(sessionStart != null) {
          sessionStart.setSessionContext(sessionContext);
        }
      }

      Element elem = new Element("SessionID", session.getSessionID());
      result = passXML(reqParser, 
                       auth.getWarnings(), 
                       elem.toString(), auth.getThirdPartyReturn());
    } else {
      LOGGER.info("LOG_SESSION_START_ERROR", 
                  username, LanguageStore.getPhrase(auth.getError()));
      result = failXML(reqParser, auth.getError());
    }
    
    LOGGER.debugLeaving(result);
    return result;
  }
  
  /**
   * Simple servlet processor. Multiplexes functionality according to required
   * action.
   * 
   * @param request The incoming request.
   * @param response The return response.
   */
  @Override
  protected void processRequest(final HttpServletRequest request,
                                final HttpServletResponse response)
  throws ServletException, IOException {
    LOGGER.debugEntering(request, response);

    String result = null;
    AgentRequestParser reqParser = new AgentRequestParser();
    try {
      reqParser.parse(getRequestXML(request));

      try {
        String username = reqParser.getUsername();
       
        if (reqParser.getAction().equalsIgnoreCase("ping")) {
          result = passXML(reqParser, null, null, null);
        } else if (username == null || username.length() == 0) {
          result = failXML(reqParser, AGENT_ERROR_NO_USERNAME);
          LOGGER.info("LOG_AGENT_XML_ERROR", 
                       LanguageStore.getPhrase(AGENT_ERROR_NO_USERNAME)); 
        } else {
          // Check if agent is permitted. NB. any agent will be allowed
          // access to getSecurityStrings
          String name = isPermitted(request.getRemoteAddr(), reqParser);
          String agentName = name;
          if(name == null) {
            result = failXML(reqParser, AGENT_ERROR_UNAUTHORIZED);
            LOGGER.warn("LOG_AGENT_XML_ERROR", 
                        LanguageStore.getPhrase(AGENT_ERROR_UNAUTHORIZED));
          } else {
            Auth auth = null;
            if (LocalAuth.handlesUser(username)) {
              auth = new LocalAuth();
              PINsafeUser pinsafeUser = 
                ((LocalAuth) auth).getUserData(username);
              try { 
              	if(!pinsafeUser.canUseAgent(AgentManager
            		  .getInstance().getAgentGroup(name))) {
              		auth = null;
              		result = failXML(reqParser, AGENT_ERROR_AGENT_ACCESS);
              		LOGGER.info(AGENT_ERROR_AGENT_ACCESS, username);
              	}
              } finally {
              	pinsafeUser.close();
              }
            } else if (PeerAuth.handlesUser(username)) {
              auth = new PeerAuth();
            } else {
              if (reqParser.getAction().equalsIgnoreCase("securitystrings")) {
                result = securityStrings(auth, agentName, reqParser);
              } else {
                result = failXML(reqParser, AGENT_ERROR_NO_AUTH);
              }
              LOGGER.info("AGENT_ERROR_NO_AUTH", username);
            }
            if(auth != null) {
              if (reqParser.getAction().equalsIgnoreCase("sessionstart")) {
                result = sessionStart(auth, agentName, reqParser);
              } else if (reqParser.getAction().equalsIgnoreCase("securitystrings")) {
                result = securityStrings(auth, agentName, reqParser);
              } else if (reqParser.getAction().equalsIgnoreCase("login")) {
                result = login(auth, agentName, reqParser);
              	} else if (reqParser.getAction().equalsIgnoreCase("changepin")) {
                result = changePIN(auth, agentName, reqParser);
              } else if (reqParser.getAction().equalsIgnoreCase("reset")) {
                result = reset(auth, agentName, reqParser);
              } else if (reqParser.getAction().equalsIgnoreCase("resetcode")) {
                result = resetCode(auth, agentName, reqParser);
              } else {
                result = failXML(reqParser, AGENT_ERROR_ACTION_TYPE);
                LOGGER.warn("LOG_AGENT_XML_ERROR", 
                            LanguageStore.getPhrase(AGENT_ERROR_ACTION_TYPE));
              }
            }
          }
        }
      } catch (Exception e) {
        result = failXML(reqParser, "AGENT_ERROR_GENERAL");
        LOGGER.warn("LOG_AGENT_XML_ERROR", e);
      }
    } catch (Exception e) {
      result = failXML(reqParser, AGENT_ERROR_XML);
      LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase(AGENT_ERROR_XML)); 
    }

    writeResponseXML(response, result);
    
    LOGGER.debugLeaving();
  }

}
