package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.MessagesUtility;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.utility.AbstractXmlServlet;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.NDC;
import org.xml.sax.SAXException;

/**
 * The main servlet class for processing admin, helpdesk and attribute reports.
 *
 */
public final class AdminXML extends AbstractXmlServlet
{
    /**
     * Encryption key picked for the request handled by the current thread.
     */
    private static final ThreadLocal<String> ENCRYPTION_KEY_AGENT = new ThreadLocal<String>();

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AdminXML.class);

    /**
     * Fail response
     *
     * @param error The error (may be null or blank)
     * @return The <ParseError> XML (not a formal admin response)
     */
    private String failXML(String error)
    {
        // Result FAIL is always present; an Error child is added only for non-empty text, so null
        // or "" gives a bare ParseError.
        Element e = new Element("ParseError").addContent(new Element("Result", "FAIL"));
        if (error != null && error.length() > 0) {
            e.addContent(new Element("Error", error));
        }
        return e.toXML();
    }


    /**Return the Xml message decrypted (if the client has an encryption key) or just return xmlData if the client
     * has not an encryption key.
     *
     * @param request with the request
     * @return String with the XmlData
     */
    @Override
    protected String getRequestXML(HttpServletRequest request)
    {
        // The body is decrypted here so that the parser only ever sees plain XML.
        String xmlData = super.getRequestXML(request);
        return decryptXmlIfEncryptionKey(xmlData,request);
    }

    /**Return the Xml message decrypted if the client has an encryption key or just return xmlData if the client
     *  has not an encryption key.
     *
     * @param xmlData String with the info to decrypt
     * @param request with the request
     * @return String with the Xml decrypted
     */
    private String decryptXmlIfEncryptionKey(String xmlData, HttpServletRequest request)
    {
        String xmlDataResult = xmlData;
        // The agent is chosen by remote address alone here, before any secret is checked, only to
        // pick the decryption key.
        String agentName = AgentManager.getInstance().getAgentNameByIP(request.getRemoteAddr());
        LOGGER.info("LOG_AGENT_NAME_BY_IP", request.getRemoteAddr(), agentName);
        // Cleared on every call so that a key set while reading an earlier request is not used
        // when this address maps to no agent.
        String encryptionKeyAgent = null;
        ENCRYPTION_KEY_AGENT.set(null);
        if (agentName != null)
        {
            encryptionKeyAgent = AgentManager.getInstance().getEncryptionDecryptionKeyByAgentName(agentName);
            ENCRYPTION_KEY_AGENT.set(encryptionKeyAgent);
            // A null, empty or whitespace-only key means the body is used as sent, and the
            // response will also go out unencrypted.
            if (encryptionKeyAgent != null && !encryptionKeyAgent.trim().equals(""))
            {
                xmlDataResult = MessagesUtility.getInstance().decryptMessage(encryptionKeyAgent, xmlData);
            }
        }
        return xmlDataResult;
    }


    /**
     * Writes out the XML response to the output stream using appropriate HTTP headers.
     *
     * @param response The response to write to
     * @param responseXML The XML to write to output
     * @throws java.io.IOException
     */
    @Override
    protected void writeResponseXML(HttpServletResponse response, String responseXML) throws IOException
    {
        // The no-store, no-cache and past Expires headers keep admin responses out of browser and
        // proxy caches.
        response.setContentType("text/xml");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        PrintWriter out = response.getWriter();
        // Encrypts with the key picked while the request was read; with no key the XML is written
        // unchanged.
        out.write(encryptXmlIfEncryptionKey(responseXML));
        out.flush();
        out.close();
    }

    /**  Return the Xml message with encryption if the client has an encryption key.
     *
     * @param xmlResponse The XML to encrypt.
     * @return String with the XML encrypted to output.
     */
    private String encryptXmlIfEncryptionKey(String xmlResponse)
    {
        String encryptionKeyAgent = ENCRYPTION_KEY_AGENT.get();
        if (encryptionKeyAgent != null && !encryptionKeyAgent.trim().equals(""))
        {
            return MessagesUtility.getInstance().encryptMessage(encryptionKeyAgent, xmlResponse);
        }
        return xmlResponse;
    }


    /**
     * Process a GET or a POST request and give the answer to the client
     *
     * @param request  The servlet request we are processing
     * @param response the servlet response we are creating
     * @throws javax.servlet.ServletException
     *
     * @throws java.io.IOException
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String responseXML = null;
        AdminRequestParser parser = new AdminRequestParser();
        try {
            // Parsing comes first because the secret used in the agent check is taken from the
            // parsed request.
            AbstractActuator actuator = parser.parse(this.getRequestXML(request));
            // Both the remote address and the secret must match an agent; on null no actuator
            // runs.
            String agent = AgentManager.getInstance().getAgentName(request.getRemoteAddr(), parser.getSecret());
            if (agent == null) {
                responseXML = failXML("AGENT_ERROR_UNAUTHORIZED");
                LOGGER.warn("LOG_ADMIN_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            } else {
                // Log lines written from here on carry the agent name.
                NDC.push(agent);
                // -1 means the agent has no repository entry in the database.
                int repositoryId = DatabaseManager.getDatabase().getServerID(agent);
                // admin requests handle defective repository id
                if (repositoryId != -1) {
                    responseXML = actuator.action(repositoryId).toXML();
                } else {
                    // With no repository, each helpdesk child or report grandchild reruns the
                    // whole actuator and overwrites responseXML. The first other grandchild sets a
                    // failure and stops that child's scan.
                    for (AbstractActuator child : actuator.getChildren()) {
                        // helpdesk requests can deal with agents who are not in the database
                        if (child instanceof HelpdeskRequestActuator) {
                            responseXML = actuator.action(repositoryId).toXML();

                        } else {
                            // attribute reports can live with agents that aren't in the db
                            for (AbstractActuator grandChild : child.getChildren()) {
                                if (grandChild instanceof ReportActuator) {
                                    responseXML = actuator.action(repositoryId).toXML();
                                } else {
                                    responseXML = failXML("AGENT_ERROR_UNAUTHORIZED");
                                    LOGGER.warn("LOG_ADMIN_XML_ERROR", LanguageStore.getPhrase("AGENT_REPOSITORY_MISSING"));
                                    break;
                                }
                            }
                        }
                    }
                    if (responseXML == null) {
                        responseXML = failXML("AGENT_ERROR_UNAUTHORIZED");
                        LOGGER.warn("LOG_ADMIN_XML_ERROR", LanguageStore.getPhrase("AGENT_REPOSITORY_MISSING"));
                    }
                }
            }
        } catch (ParserConfigurationException x) {
            responseXML = failXML("ADMIN_ERROR_XML");
            LOGGER.warn("LOG_ADMIN_XML_ERROR", LanguageStore.getPhrase("ADMIN_ERROR_XML"));
        } catch (SAXException x) {
            // The SAX message is a language key; it is sent raw inside CDATA and logged as its
            // translated phrase.
            String code = x.getMessage();
            responseXML = failXML("<![CDATA[" + code + "]]>");
            LOGGER.warn("LOG_ADMIN_XML_ERROR", LanguageStore.getPhrase(code));
        } catch (Exception x) {
            // Any other failure gets one generic message, and the exception details are not
            // logged.
            responseXML = failXML(LanguageStore.getPhrase("LOG_ADMIN_XML_GENERAL_ERROR"));
            LOGGER.warn("LOG_ADMIN_XML_GENERAL_ERROR", LanguageStore.getPhrase("LOG_ADMIN_XML_GENERAL_ERROR"));
        }
        // Runs on every path, including failures, so the client always gets a reply.
        writeResponseXML(response, responseXML);
    }
}
