/*
 * Serves admin XML requests. Each request body is parsed into an actuator tree, and the caller is
 * checked by its remote address and the secret the parser read. The agent name is resolved to a
 * repository ID, the tree is run with that ID, and the resulting XML is written back. Every
 * failure path instead writes a ParseError document.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.agent.AgentManager;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.AbstractXmlServlet;
import com.dalrevel.pinsafe.utility.Element;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.NDC;
import org.xml.sax.SAXException;

public final class AdminXML extends AbstractXmlServlet
{

   private static final String ADMIN_ERROR_XML = "ADMIN_ERROR_XML";

   private static final String LOG_ADMIN_XML_ERROR = "LOG_ADMIN_XML_ERROR";

   private static final String AGENT_REPOSITORY_MISSING = "AGENT_REPOSITORY_MISSING";

   private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AdminXML.class);

   /**
    * Builds ParseError containing Result FAIL and, only when error is non-null and non-empty, an
    * Error child with that text.
    */
   private String failXML(String error)
   {
      Element xml = new Element("ParseError").addContent(new Element("Result", "FAIL"));

      if ((error != null) && (error.length() > 0))
      {
         xml.addContent(new Element("Error", error));
      }

      return xml.toXML();
   }

   @Override
   protected void processRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
   {
      AdminRequestParser parser = new AdminRequestParser();

      String xmlString = null;

      // Process the request
      try
      {
         // Parsing comes before the agent check, so a malformed request gets its parse error back
         // even from an unrecognised source.
         AbstractActuator requestActuator = parser.parse(getRequestXML(request));

         String source = request.getRemoteAddr();

         // Check that the source Agent is allowed access
         String agentName = AgentManager.getInstance().getAgentName(source, parser.getSecret());

         // A null agent name means the address and secret pair matched no agent.
         if (agentName == null)
         {

            xmlString = failXML("AGENT_ERROR_UNAUTHORIZED");

            LOGGER.warn(LOG_ADMIN_XML_ERROR, LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));

         }
         else
         {
            // Tags later log output on this thread with the agent name through log4j's nested
            // diagnostic context.
            NDC.push(agentName);

            // The agent name also serves as a repository name; -1 means no such repository, the
            // same sentinel AbstractActuator uses.
            int agentRepository = DatabaseManager.getDatabase().getServerID(agentName);

            if (agentRepository != -1)
            {
               // This ID is only a default: AbstractActuator.action overwrites its own ID only
               // while it is still -1, so an element carrying repository="*" keeps 0.
               Element responseXML = requestActuator.action(agentRepository);

               xmlString = responseXML.toXML();
            }
            else
            {

               // The caller sees the same unauthorized error as for an unknown agent, while the
               // log records the missing-repository phrase.
               xmlString = failXML("AGENT_ERROR_UNAUTHORIZED");

               LOGGER.warn(LOG_ADMIN_XML_ERROR, LanguageStore.getPhrase(AGENT_REPOSITORY_MISSING));
            }
         }
      }
      catch (ParserConfigurationException ex)
      {
         xmlString = failXML(ADMIN_ERROR_XML);

         LOGGER.warn(LOG_ADMIN_XML_ERROR, LanguageStore.getPhrase(ADMIN_ERROR_XML));

      }
      catch (SAXException ex)
      {
         // The message is a language key such as ADMIN_ERROR_UNKNOWN_REPOSITORY; it is returned
         // raw and logged translated.
         String tmp = ex.getMessage();

         // Wrap the message in CDATA so special characters do not break the response XML
         xmlString = failXML("<![CDATA[" + tmp + "]]>");

         LOGGER.warn(LOG_ADMIN_XML_ERROR, LanguageStore.getPhrase(tmp)); // The text passed in to the exception maps to a language entry

      }

      // Write to the http response
      writeResponseXML(response, xmlString);
   }
}
