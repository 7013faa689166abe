package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the transport for a SOAP based XML alert message system
 */
public class ADPTransport extends AbstractSoapTransport implements
		ConfigurationListener {

	// Fully qualified namespace
	private static final String T_ADP_NAMESPACE = "namespace";

	// Endpoint URL
	private static final String T_ADP_URL = "url";

	// Authentication token
	private static final String T_ADP_AUTHTOKEN = "authtoken";

	// String message subject
	private static final String T_ADP_STRING_SUBJECT = "stringsubject";

	// Alert message subject
	private static final String T_ADP_ALERT_SUBJECT = "alertsubject";

	// Authentication token element
	private static final String ELEM_AUTH_TOKEN = "AuthenticationToken";

	// Action
	private static final String SOAP_ACTION = "PublishSms";

	// Namespace
	private static final String ADP_NAMESPACE = "http://alert.customer.example/";

	// Logger
	private static PINsafeLogger logger = PINsafeLogger
			.getLogger(ADPTransport.class);

	// Default authentication token
	private static final String DEFAULT_AUTH_TOKEN = "YOUR_AUTH_TOKEN";
	
	/**
	 * Constructor
	 * 
	 * @param groupName
	 */
	public ADPTransport(String groupName) {
		// The built-in namespace is only the starting value. reloadConfiguration below replaces it
		// with the "namespace" setting before the constructor returns.
		super(groupName, ADPTransport.ADP_NAMESPACE, SOAP_ACTION, logger);

		// These settings must be registered before reloadConfiguration runs, because it reads
		// "namespace" and "url" straight away. The URL starts empty until it is configured.
		configGroup.registerString(T_ADP_NAMESPACE, ADP_NAMESPACE);
		configGroup.registerString(T_ADP_URL, "");
		configGroup.registerString(T_ADP_AUTHTOKEN, DEFAULT_AUTH_TOKEN);
		configGroup.registerString(T_ADP_STRING_SUBJECT, "");
		configGroup.registerString(T_ADP_ALERT_SUBJECT, "");

		// Register the configuration values for this transport
		registerConfig();

		// Register this class as a listener
		configGroup.addListener(this);

		// Load the current configuration
		this.reloadConfiguration(configGroup, null, null);
	}

	/**
	 * Creates the SOAP header
	 * 
	 * @param header
	 *            The header element
	 * @param destination 
	 *            The destination for the message
	 * @param message
	 *            The message being sent
	 * @param isAlert
	 *            A boolean indicating whether it's an alert or not
	 */
	protected void createHeader(Element header, String destination,
			String message, boolean isAlert) {

		// Get the namespace
		String namespace = getNamespace();

		// Get the authentication token from the config
		String token = configGroup.getString(T_ADP_AUTHTOKEN);

		// Get the document
		Document doc = header.getOwnerDocument();

		// Create the element
		Element authTokenElement = doc.createElementNS(namespace,
				ELEM_AUTH_TOKEN);

		// Create the token element
		Element authTokenValue = doc.createElementNS(namespace, "Token");

		// Add the token to the authentication token element
		authTokenValue.setTextContent(token);

		// Add the token element to the authentication token element
		authTokenElement.appendChild(authTokenValue);

		// Add the authentication token element to the header
		header.appendChild(authTokenElement);
	}

	/**
	 * The inner MESSAGE document is built as a string and set as text content, so the DOM escapes
	 * it once more when the envelope is written. Destination and body are escaped here first so
	 * that the inner document stays well formed. The date uses the default locale's medium date
	 * style.
	 */
	@Override
	protected void createMessage(Element message, String destination,
			String messageBody, boolean isAlert) {
		// Get the namespace
		String namespace = getNamespace();

		// Get the document
		Document doc = message.getOwnerDocument();

		// Create the action element
		Element actionElem = doc.createElementNS(namespace, getSoapAction());

		// Create the message element
		Element messageElem = doc.createElementNS(namespace, "str_alert");

		// Get the ADP message
		StringBuilder adpBody = new StringBuilder();

		// Create the header
		adpBody.append("<MESSAGE><ENTETE><EMETTEUR>MonitorSMS</EMETTEUR>");

		// Add the flow
		adpBody.append("<FLUX>SMS</FLUX></ENTETE>");

		// Add body
		adpBody.append("<CORPS><OPERATION><DATE>");

		// Add the date
		adpBody.append(DateFormat.getDateInstance().format(new Date()));

		// Add the objects
		adpBody.append("</DATE></OPERATION><OBJET><NUMBER>");

		// Add the number
		adpBody.append(escapeXml(destination));

		// Add the text
		adpBody.append("</NUMBER><TEXT>");

		// Add the text
		adpBody.append(escapeXml(messageBody));

		// Add the subject
		adpBody.append("</TEXT><SUBJECT>");

		// Check if the message is an alert message
		if (isAlert) {
			// Get the alert subject
			adpBody.append(configGroup.getString(T_ADP_ALERT_SUBJECT));
		} else {
			// Get the string message subject
			adpBody.append(configGroup.getString(T_ADP_STRING_SUBJECT));
		}

		// Complete the message
		adpBody.append("</SUBJECT></OBJET></CORPS></MESSAGE>");

		// Add the the message
		messageElem.setTextContent(adpBody.toString());

		// Add the message element to the document
		actionElem.appendChild(messageElem);

		// Add the action
		message.appendChild(actionElem);
	}

	/**
	 * Escapes XML markup characters in text placed inside the embedded message
	 * 
	 * @param text
	 *            The text to escape
	 * @return String The escaped text
	 */
	private static String escapeXml(String text) {
		// A null value is passed through, and StringBuilder then appends the text "null" in its
		// place.
		if (text == null) {
			return null;
		}
		// The ampersand must be replaced first. Otherwise the "&" produced for "<" would be
		// escaped again, giving "&amp;lt;" instead of "&lt;". Quotes are left alone because the
		// fields sit only in element content.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">",
				"&gt;");
	}

	/**
	 * This transport supplies no message id.
	 */
	protected String getMessageId() {
		return null;
	}

	/**
	 * This must return a constant. The base constructor calls it as the translation name before
	 * this class's fields are set.
	 */
	public String getName() {
		return "adp";
	}

	/**
	 * The response document is not inspected. Any response that reaches this point counts as sent.
	 */
	@Override
	protected boolean getResult(Document respDoc, String namespace,
			String messageID) {
		// Return true no matter what
		return true;
	}

	/**
	 * No transport-specific SSL context is supplied.
	 */
	@Override
	protected SSLContext getSslContext() {
		return null;
	}

	/**
	 * This runs from the constructor with null lists and again on each configuration change. Only
	 * the namespace and URL are cached. The token and subjects are read on every message, so
	 * changes to them apply without a reload.
	 */
	public void reloadConfiguration(ConfigurationGroup configGroup,
			List<String> errors, List<String> infoMessages) {
		// Set the namespace
		setNamespace(configGroup.getString(T_ADP_NAMESPACE));

		// Set the request URL
		setRequestUrl(configGroup.getString(T_ADP_URL));
	}
}
