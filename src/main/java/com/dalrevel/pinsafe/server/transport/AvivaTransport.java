/*
 * Sends an SMS as a SOAP call through AbstractSoapTransport. createMessage adds a SendSms element
 * holding number, messageText, systemName, username and password in the configured namespace.
 * getResult reports success when the response Body holds exactly one SendSmsResponse whose text
 * parses as a UUID. Credentials are cached in fields by reloadConfiguration, which the constructor
 * calls once after registering the settings. The namespace and request URL are pushed into the
 * base class through setters.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvivaTransport extends AbstractSoapTransport implements ConfigurationListener {

    /**
     * Default for the "namespace" setting; the value actually used is the one reloadConfiguration
     * passes to setNamespace.
     */
    private static final String AVIVA_NAMESPACE = "http://toolbox.corp-intranet.example";
    private static final String SOAP_ACTION = "SendSms";
    static PINsafeLogger LOGGER = PINsafeLogger.getLogger(AvivaTransport.class);
    /**
     * Read by createMessage on each send and replaced only by reloadConfiguration.
     */
    private String username, password, systemName;

    public AvivaTransport(String groupPrefix) {
        super(groupPrefix, AVIVA_NAMESPACE, SOAP_ACTION, LOGGER);
        configGroup.registerString("username", "");
        configGroup.registerEncrypted("password");
        configGroup.registerString("systemname", "");
        configGroup.registerString("namespace", AVIVA_NAMESPACE);
        configGroup.registerString("requesturl", "");
        registerConfig();
        // Runs after every setting is registered, so the cached credentials, namespace and request
        // URL are set before any send. The lists are null on this call.
        reloadConfiguration(this.configGroup, null, null);
    }

    @Override
    protected String createMessage(Element body, String namespace, String destination, String text, boolean alert) {
        Document requestDocument = body.getOwnerDocument();

        // Child order inside SendSms is number, messageText, systemName, username, password, all
        // in the namespace passed in.
        Element sendSms = requestDocument.createElementNS(namespace, "SendSms");
        body.appendChild(sendSms);

        Element number = requestDocument.createElementNS(namespace, "number");
        number.setTextContent(destination);
        sendSms.appendChild(number);

        Element messageText = requestDocument.createElementNS(namespace, "messageText");
        messageText.setTextContent(text);
        sendSms.appendChild(messageText);

        Element systemName = requestDocument.createElementNS(namespace, "systemName");
        systemName.setTextContent(this.systemName);
        sendSms.appendChild(systemName);

        Element username = requestDocument.createElementNS(namespace, "username");
        username.setTextContent(this.username);
        sendSms.appendChild(username);

        Element password = requestDocument.createElementNS(namespace, "password");
        password.setTextContent(this.password);
        sendSms.appendChild(password);

        // Returns the username and destination joined by ": ", for example "svc: 447700900000".
        return this.username + ": " + destination;
    }

    @Override
    public String getName() {
        return "AvivaSMSGateway";
    }

    @Override
    protected boolean getResult(Document doc, String namespace, String number) {
        boolean ok = false;
        // Body is looked up in the SOAP 1.1 envelope namespace. A response without one is logged
        // and fails at once.
        NodeList bodyNodes = doc.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        if (bodyNodes.getLength() == 0) {
            LOGGER.error("LOG_AOL_NO_BODY", number);
            return false;
        }
        Element body = (Element) bodyNodes.item(0);

        NodeList sendSmsResponses = body.getElementsByTagNameNS(namespace, "SendSmsResponse");
        // Zero responses, or more than one, give false without any log entry.
        if ((sendSmsResponses != null) && (sendSmsResponses.getLength() == 1)) {
            Element sendSmsResponse = (Element) sendSmsResponses.item(0);
            // getTextContent joins all descendant text, and UUID.fromString does not trim.
            // Surrounding whitespace or extra text therefore leads to the error branch.
            String result = sendSmsResponse.getTextContent();
            try {
                UUID uid = UUID.fromString(result);
                ok = true;
                LOGGER.info("LOG_AVIVA_MESSAGE_SENT", number, uid);
            } catch (IllegalArgumentException e) {
                LOGGER.error("LOG_AVIVA_ERROR", number, result);
            }
        }
        return ok;
    }

    @Override
    protected SSLContext getSslContext() {
        // Any caller asking this transport for an SSL context gets UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * All five settings are reread on every call, including the first call with null lists.
     */
    public void reloadConfiguration(ConfigurationGroup configGroup, List<String> errors, List<String> infoMessages) {
        this.username = configGroup.getString("username");
        this.password = configGroup.getEncrypted("password");
        this.systemName = configGroup.getString("systemname");
        // The namespace and URL live in the base class and are set here, not cached in this class.
        this.setNamespace(configGroup.getString("namespace"));
        this.setRequestUrl(configGroup.getString("requesturl"));
    }
}
