package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.utility.AbstractXmlServlet;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The Servlet that accepts incoming XMLSync requests, passes them to the parser
 * and returns the result.
 *
 */
public final class SyncXML extends AbstractXmlServlet {
  /**
   * Logger
   */
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncXML.class);
  
  /**
   * Return a String XML containing a given error.
   *
   * @param error the error to write into the failXML.
   * @return an error XML reply.
   */
  private String failXML(final String error) {
    // Error replies use the same root element name as normal replies, with one Error child.
    Element e = new Element("SyncResponse");
    e.addContent(new Element("Error", error));
    return (e.toXML());
  }

  /**
   * Servlet Interface implementation of the processRequest method.
   *
   * @param request
   *          the servlet request
   * @param response
   *          the servlet response
   *
   * @exception ServletException
   *              if a servlet-specific error occurs
   * @exception IOException
   *              if an I/O error occurs
   */
  @Override
  protected void processRequest(final HttpServletRequest request,
                                final HttpServletResponse response) throws ServletException, IOException {

    String responseXML = null;
    Element responseElement = null;
    SyncRequestParser p = new SyncRequestParser();
    try {
      // Parsing comes first because the secret checked by acceptRequest is taken from the parsed
      // document.
      String sessionxml = getRequestXML(request);
      AbstractSyncActuator a = p.parse(sessionxml);
      ConfigXmlSyncManager syncManager = ConfigXmlSyncManager.getInstance();
      if (syncManager.acceptRequest(request, p.getSecret())) {
          // The actions run only after the request has been accepted.
          responseElement = a.action();
          responseXML = responseElement.toXML();
          // The log fields come from the raw request text, not from the parsed actuators.
          LOGGER.info("SESSION_UPDATE", getUsername(sessionxml) + ":" + getSessionType(sessionxml));
      }
      else{
          LOGGER.warn("SYNC_ERROR_UNAUTHORIZED ", request.getRemoteAddr());
          responseXML = failXML("SYNC_ERROR_UNAUTHORIZED");
      }
    } catch (ParserConfigurationException x) {
        responseXML = failXML("SYNC_ERROR_XML");
        LOGGER.warn("LOG_SYNC_XML_ERROR", LanguageStore.getPhrase("SYNC_ERROR_XML"));
    } catch (SAXException x) {
        String code = x.getMessage();
        // The exception message is both the reply's error code and the phrase key for the log.
        responseXML = failXML("<![CDATA["+code+"]]>");
        LOGGER.warn("LOG_SYNC_XML_ERROR", LanguageStore.getPhrase(code));
    }
    // IOException is not caught here, so no reply is written for it.
    writeResponseXML(response, responseXML);
  }

    /**
     * This method retrieves the username from the sessionxml received and returns it.
     * @param sessionxml The sessionxml string passed in.
     * @return The username
     */
    private String getUsername(String sessionxml) {
        try {
            // For example, `Username="bob" type=...` yields `"bob"` with the quotes. A missing
            // "Username=" or a missing following space throws and falls back to "Unknown".
            String start = sessionxml.substring(sessionxml.indexOf("Username="));
            String username = start.substring("Username=".length(), start.indexOf(" "));
            return username;
        }
        catch (IndexOutOfBoundsException e) {
            return "Unknown";
        }
    }

    /**
     * This method retrieves the SessionType from the sessionxml received and returns it.
     * @param sessionxml The sessionxml string passed in.
     * @return The SessionType
     */
    private String getSessionType(String sessionxml) {
        try {
            // For example, `type="Login">` yields `"Login"`. The value runs up to the first ">",
            // so `type="x"/>` yields `"x"/`.
            String start = sessionxml.substring(sessionxml.indexOf("type="));
            String sessionType = start.substring("type=".length(), start.indexOf(">"));
            return sessionType;
        }
        catch (IndexOutOfBoundsException e) {
            return "Unknown";
        }
    }
}
