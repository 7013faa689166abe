/*
 * Sends SMS through a SOAP service by overriding the hooks of its SOAP base class. The constructor
 * registers the connection, account and message fields, adds itself as a configuration listener
 * and runs reloadConfiguration once, so the request URL and SSL context are set before the first
 * send. The envelope has an empty Header and an empty Body. The message hook fills the Body with
 * an envioSms element built from the configuration, the server's current date and time, the text
 * and the destination. The response check accepts only a resultado code that starts with "50000".
 * reloadConfiguration runs at construction and again on each configuration change, and it rebuilds
 * the URL and the SSL context each time.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.ssl.SwivelSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SMS gateway for http://www.gms.es
 */
public class EnvioSMSTransport extends AbstractSoapTransport implements ConfigurationListener {
    /**
     * The namespace is passed to the base constructor, reset on every reload, declared as the tns
     * prefix on the envelope and used to find the reply element.
     */
    private static String tnsNamespace = "http://www.gms.es/";
    private static final String T_ENVIO_LOGIN = "login";
    private static final String T_ENVIO_PASSWORD = "password";
    private static final String T_ENVIO_TIPOPROGRAMACION = "tipoprogramacion";
    private static final String T_ENVIO_DEPARTAMENTO = "departamento";
    private static final String T_ENVIO_REFERENCIA = "referencia";
    private static final String T_ENVIO_ASUNTO = "asunto";
    private static final String T_ENVIO_REMITENTE = "remitente";
    /**
     * Together with the protocols choice, this flag decides whether reloadConfiguration builds a
     * custom SSL context.
     */
    private static final String B_ENVIO_IGNORE_CERT_ERRORS = "ignorecerterrors";
    private static final String C_ENVIO_PROTOCOLS = "protocols";
    private static final String T_ENVIO_URL = "url";
    /**
     * The prefixed name is used for the request element. The plain name with "Response" appended
     * gives the reply element the code looks for, "envioSmsResponse".
     */
    private static final String SOAP_ACTION_WITH_NS = "tns:envioSms";
    private static final String SOAP_ACTION_WITHOUT_NS = "envioSms";
    private static PINsafeLogger logger = PINsafeLogger.getLogger(EnvioSMSTransport.class);
    /** The context for an https URL, or null for the default one; set on reload. */
    private SSLContext sslContext;

    /**
     * Fields are registered before registerConfig and the listener is added before the explicit
     * reload, so that the first reload sees every field.
     */
    public EnvioSMSTransport(String identifier) {
        super(identifier, tnsNamespace, "envioSms", logger);

        // Create and add the configuration fields and choices for this transport.
        configGroup.registerString(T_ENVIO_URL, "");
        configGroup.registerString(T_ENVIO_LOGIN, "");
        configGroup.registerString(T_ENVIO_PASSWORD, "");
        configGroup.registerString(T_ENVIO_TIPOPROGRAMACION, "");
        configGroup.registerString(T_ENVIO_DEPARTAMENTO, "");
        configGroup.registerString(T_ENVIO_REFERENCIA, "");
        configGroup.registerString(T_ENVIO_ASUNTO, "");
        configGroup.registerString(T_ENVIO_REMITENTE, "");
        configGroup.registerBoolean(B_ENVIO_IGNORE_CERT_ERRORS, false);
        // The protocol options come from the socket factory. An empty choice value keeps the
        // default SSL context unless certificate errors are ignored.
        configGroup.getChoice(C_ENVIO_PROTOCOLS).registerOptions(SwivelSSLSocketFactory.getProtocols());

        // Ensure that the required configuration fields are present.
        registerConfig();
        // Listen for changes to the configuration.
        configGroup.addListener(this);
        // Reload the configuration.
        this.reloadConfiguration(configGroup, null, null);

    }

    /**
     * createSoapEnvelope generates the XML between the soap:Envelope tags
     *
     * @return Element
     */
    @Override
    protected Element createSoapEnvelope() {
        // Each call builds a fresh DOM document. If the parser cannot be configured, the error is
        // logged and null is returned.
        try {
            DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
            // With namespace awareness off, prefixes are written literally in names such as
            // "soap:Envelope" and declared by the explicit xmlns attributes below.
            docFact.setNamespaceAware(false);
            DocumentBuilder docBuild = docFact.newDocumentBuilder();
            Document doc = docBuild.newDocument();

            // Create the Envelope.
            Element envelope = doc.createElement("soap:Envelope");
            envelope.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
            envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            envelope.setAttribute("soap:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
            // The tns prefix is declared on the envelope so the "tns:envioSms" element added to
            // the Body resolves to the service namespace.
            envelope.setAttribute("xmlns:tns", tnsNamespace);
            doc.appendChild(envelope);
            // Create the Header.
            Element header = doc.createElement("soap:Header");
            envelope.appendChild(header);
            // Create the Body.
            Element body = doc.createElement("soap:Body");
            envelope.appendChild(body);

            // The Header and Body start empty. createHeader adds nothing, so only createMessage
            // adds content, inside the Body.
            return envelope;
        }
        catch (ParserConfigurationException pce) {
            logger.fatal("ERR_XML_NOT_IMPLEMENTED");
        }
        // The method reaches null only after the parser configuration failure logged above.
        return null;
    }

    /**
     * createHeader generates the XML between the soap:Header tags.
     */
    @Override
    protected void createHeader(Element soapHeader, String destination, String text, boolean alert) {
    }


    /**
     * createMessage generates the XML between the soap:Body tags
     *
     * @param soapBody
     * @param destination
     * @param text
     * @param alert
     */
    @Override
    protected void createMessage(Element soapBody, String destination, String text, boolean alert) {
        // The action element is built in the Body's own document so that it and its children can
        // be appended to that Body.
        Document doc = soapBody.getOwnerDocument();
        Element action = doc.createElementNS(tnsNamespace, SOAP_ACTION_WITH_NS);

        // login
        Element loginElem = doc.createElement(T_ENVIO_LOGIN);
        // Configuration values are read on every message, so a changed login or password applies
        // to the next send.
        loginElem.setTextContent(configGroup.getString(T_ENVIO_LOGIN));
        action.appendChild(loginElem);

        // password
        Element passwordElem = doc.createElement(T_ENVIO_PASSWORD);
        passwordElem.setTextContent(configGroup.getString(T_ENVIO_PASSWORD));
        action.appendChild(passwordElem);

        // tipoprogramacion
        Element programacionElem = doc.createElement("tipoProgramacion");
        programacionElem.setTextContent(configGroup.getString(T_ENVIO_TIPOPROGRAMACION));
        action.appendChild(programacionElem);

        // time
        Calendar currentDate = new GregorianCalendar();
        int day = currentDate.get(Calendar.DATE);
        // Calendar months are zero-based.
        int month = currentDate.get(Calendar.MONTH) + 1;
        int year = currentDate.get(Calendar.YEAR);
        int hour = currentDate.get(Calendar.HOUR_OF_DAY);
        int minute = currentDate.get(Calendar.MINUTE);

        // dia
        Element diaElem = doc.createElement("dia");
        diaElem.setTextContent(Integer.toString(day));
        action.appendChild(diaElem);

        // mes
        Element mesElem = doc.createElement("mes");
        mesElem.setTextContent(Integer.toString(month));
        action.appendChild(mesElem);

        // ano
        Element anoElem = doc.createElement("ano");
        anoElem.setTextContent(Integer.toString(year));
        action.appendChild(anoElem);

        // hora
        Element horaElem = doc.createElement("hora");
        horaElem.setTextContent(Integer.toString(hour));
        action.appendChild(horaElem);

        // minuto
        Element minutoElem = doc.createElement("minuto");
        minutoElem.setTextContent(Integer.toString(minute));
        action.appendChild(minutoElem);

        // departamento
        Element departamentoElem = doc.createElement(T_ENVIO_DEPARTAMENTO);
        departamentoElem.setTextContent(configGroup.getString(T_ENVIO_DEPARTAMENTO));
        action.appendChild(departamentoElem);

        // referencia
        Element referenciaElem = doc.createElement(T_ENVIO_REFERENCIA);
        referenciaElem.setTextContent(configGroup.getString(T_ENVIO_REFERENCIA));
        action.appendChild(referenciaElem);

        // asunto
        Element asuntoElem = doc.createElement(T_ENVIO_ASUNTO);
        asuntoElem.setTextContent(configGroup.getString(T_ENVIO_ASUNTO));
        action.appendChild(asuntoElem);

        // RemitenteSMS
        Element remitenteElem = doc.createElement("RemitenteSMS");
        remitenteElem.setTextContent(configGroup.getString(T_ENVIO_REMITENTE));
        action.appendChild(remitenteElem);

        // texto
        Element textoElem = doc.createElement("texto");
        // The text and destination go in unchanged. setTextContent stores them as text nodes, so
        // markup characters are escaped when the document is serialized.
        textoElem.setTextContent(text);
        action.appendChild(textoElem);

        // destino
        Element destinoElem = doc.createElement("destino");
        destinoElem.setTextContent(destination);
        action.appendChild(destinoElem);

        // The action is attached only after all its children are built, so the Body gets one
        // complete envioSms element.
        soapBody.appendChild(action);
    }

    @Override
    protected String getMessageId() {
        // This transport supplies no message id; getResult uses the id only in its log message.
        return null;
    }

    @Override
    protected SSLContext getSslContext() {
        // Returns the context from the last reload, or null when no protocol was chosen,
        // certificate errors are not ignored, or building the context failed.
        return sslContext;
    }

    /**
     * Gets the name of the Transport.
     */
    @Override
    public String getName() {
        return "enviosms";
    }

    @Override
    protected boolean getResult(Document response, String namespace, String messageID) {
        // The result stays false unless the Body, exactly one reply element and exactly one
        // resultado element are all found and the code matches.
        boolean result = false;

        // Must be in the Body element.
        NodeList nodes = response.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        if (nodes.getLength() == 0) {
            logger.error("LOG_ENVIO_NO_BODY", messageID);
            return false;
        }
        Element body = (Element) nodes.item(0);

        // Find the expected response element.
        nodes = body.getElementsByTagNameNS(tnsNamespace, SOAP_ACTION_WITHOUT_NS + "Response");
        // Zero or several reply elements give false without any log entry.
        if (nodes != null && nodes.getLength() == 1) {
            Element envioSmsResponseElem = (Element) nodes.item(0);
            // resultado is looked up by plain tag name at any depth under the reply element.
            nodes = envioSmsResponseElem.getElementsByTagName("resultado");
            if (nodes != null && nodes.getLength() == 1) {
                Element resultadoElem = (Element) nodes.item(0);
                String resultCode = resultadoElem.getTextContent();
                // The code only has to start with "50000". For example, "50000" and "50000 OK"
                // succeed, while "40001" fails and is logged with its code appended to the message
                // key.
                if (resultCode != null && resultCode.startsWith("50000")) {
                    logger.info("LOG_ENVIO_MESSAGE_SENT");
                    result = true;
                } else {
                    logger.error("LOG_ENVIO_ERROR" + " code=" + resultCode);
                }
            }
        }

        return result;
    }

    /**
     * Called when the configuration is loaded and whenever a change is detected to the configuration.
     */
    @Override
    public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
        // The namespace is reset on every reload, not only at construction.
        setNamespace(tnsNamespace);
        // Set the request URL.
        setRequestUrl(group.getString(T_ENVIO_URL));
        // Only a protocol chosen or certificate errors ignored replace the default context.
        boolean ignoreCertErrors = Boolean.TRUE.equals(group.getBoolean(B_ENVIO_IGNORE_CERT_ERRORS));
        String protocol = group.getChoice(C_ENVIO_PROTOCOLS).getValue(false);
        SSLContext context = null;
        // For example, with ignore off and an empty protocol, the context stays null and the
        // default is used. With ignore on, or with any protocol chosen, a custom context is built.
        if (ignoreCertErrors || (protocol != null && protocol.length() > 0)) {
            try {
                context = SwivelSSLSocketFactory.createContext(ignoreCertErrors, protocol);
            } catch (GeneralSecurityException e) {
                // If building fails, the error is logged and the context stays null.
                logger.error("LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage());
            }
        }
        // The field is assigned once, at the end, so a reload that builds nothing or fails also
        // replaces any earlier custom context with null.
        sslContext = context;
    }
}
