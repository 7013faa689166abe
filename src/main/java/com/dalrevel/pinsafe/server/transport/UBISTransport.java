/*
 * Sends SMS messages by building SOAP requests for the UBIS gateway and reading its replies. The
 * constructor registers the gateway settings (URL, credentials, legal entity, service name) and
 * applies them once through reloadConfiguration. After that, each change to the group sets the
 * namespace and request URL again. The overridden hooks build an envelope with a Header and a
 * Body, fill the header with a wsse:Security token and the body with a sendInternationalSms
 * request, and decide success from the code in the reply.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SMS Gateway class for sending SMSs using the UBIS gateway
 */
public class UBISTransport extends AbstractSoapTransport implements ConfigurationListener {
	// Namespaces for including elements in the SOAP Envelope
	private static String wsseNamespace = "http://schemas.xmlsoap.org/ws/2003/06/secext";
	
	/**
	 * Prefix for the request elements; it is declared on the envelope as xmlns:wsut and has the
	 * same value as responseNamespace and UBIS_NAMESPACE.
	 */
	private static String wsutNamespace = "http://wsutil.xas.xframe.usi.it";
	
	/**
	 * Prefix for the leaf data fields such as text, phoneNumber, legalEntity and serviceName,
	 * declared on the envelope as xmlns:data.
	 */
	private static String dataNamespace = "http://data.bfutil.xas.xframe.usi.it";
	
	/**
	 * Used in getResult to find sendInternationalSmsResponse and sendInternationalSmsReturn.
	 */
	private static String responseNamespace = "http://wsutil.xas.xframe.usi.it";
	
	/**
	 * Used in getResult to find the code and descr elements inside the return element.
	 */
	private static String responseDataNamespace = "http://data.bfutil.xas.xframe.usi.it";
	
	/** Constant value for the username config item */
	private static final String T_UBIS_USERNAME = "username";
	
	/** Constant value for the password config item */
	private static final String T_UBIS_PASSWORD = "password";
	
	/** Constant value for the legalentity config item */
	private static final String T_UBIS_LEGALENTITY = "legalentity";
	
	/** Constant value for the servicename config item */
	private static final String T_UBIS_SERVICENAME = "servicename";
	
	/** Constant value for the authentication token element */
	private static final String ELEM_AUTH_TOKEN = "wsse:UsernameToken";
	
	/** Constant value for the Url config item */
	private static final String T_UBIS_URL = "url";
	
	private static final String SOAP_ACTION_WITH_NS = "wsut:sendInternationalSms";
	
	/**
	 * Unprefixed action name handed to the superclass along with UBIS_NAMESPACE.
	 */
	private static final String SOAP_ACTION_WITHOUT_NS = "sendInternationalSms";
	
	private static final String UBIS_NAMESPACE = "http://wsutil.xas.xframe.usi.it";
	
	/** Local instance of the logging module */
	private static PINsafeLogger logger = PINsafeLogger.getLogger(UBISTransport.class);
	
	/**
	 * The defaults must be registered before registerConfig so the group knows every item. The URL
	 * and credentials default to empty strings, while the legal entity and service name have
	 * non-empty defaults. The direct reloadConfiguration call with null lists applies the URL at
	 * construction, without waiting for a change event.
	 */
	public UBISTransport(String name) {
		super(name, UBIS_NAMESPACE, SOAP_ACTION_WITHOUT_NS, logger);
		
		configGroup.registerString(T_UBIS_URL, "");
		configGroup.registerString(T_UBIS_USERNAME, "");
		configGroup.registerString(T_UBIS_PASSWORD, "");
		configGroup.registerString(T_UBIS_LEGALENTITY, "UBIS");
		configGroup.registerString(T_UBIS_SERVICENAME, "PINSAFE");
		
		registerConfig();
		configGroup.addListener(this);
		
		reloadConfiguration(configGroup, null, null);
	}
	
	/**
	 * Builds the bare envelope with soap:Header before soap:Body. It returns null after logging a
	 * fatal error if no DocumentBuilder can be configured.
	 */
	@Override
	protected Element createSoapEnvelope() {
		Element envelopeElem;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// With namespace awareness off, the soap, wsut and data prefixes are declared below by
			// setting xmlns attributes by hand.
			builderFactory.setNamespaceAware(false);
			
			Document xmlDoc = builderFactory.newDocumentBuilder().newDocument();
			// Create the root SOAP element
			envelopeElem = xmlDoc.createElement("soap:Envelope");
			
			envelopeElem.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
			envelopeElem.setAttribute("xmlns:wsut", wsutNamespace);
			envelopeElem.setAttribute("xmlns:data", dataNamespace);
			
			xmlDoc.appendChild(envelopeElem);
			
			Element headerElem = xmlDoc.createElement("soap:Header");
			envelopeElem.appendChild(headerElem);
			
			Element bodyElem = xmlDoc.createElement("soap:Body");
			envelopeElem.appendChild(bodyElem);
		} catch (ParserConfigurationException e) {
			logger.fatal("ERR_XML_NOT_IMPLEMENTED");
			envelopeElem = null;
		}
		
		return envelopeElem;
	}
	
	/**
	 * Credentials are read from the configuration on each call, so changed values take effect on
	 * the next message. The nesting is Security, then UsernameToken, then Username followed by
	 * Password. The to, message and alert arguments are not written into the header.
	 */
	@Override
	protected void createHeader(Element headerElem, String to, String message, boolean alert) {
		Document xmlDoc = headerElem.getOwnerDocument();
		
		Element usernameToken = xmlDoc.createElementNS(wsseNamespace, "wsse:Security");
		
		Element authenticationToken = xmlDoc.createElementNS(wsseNamespace, ELEM_AUTH_TOKEN);
		
		Element usernameElem = xmlDoc.createElementNS(wsseNamespace, "wsse:Username");
		usernameElem.setTextContent(configGroup.getString(T_UBIS_USERNAME));
		authenticationToken.appendChild(usernameElem);
		
		Element passwordElem = xmlDoc.createElementNS(wsseNamespace, "wsse:Password");
		passwordElem.setTextContent(configGroup.getString(T_UBIS_PASSWORD));
		authenticationToken.appendChild(passwordElem);
		
		usernameToken.appendChild(authenticationToken);
		headerElem.appendChild(usernameToken);
	}
	
	/**
	 * Produces sendInternationalSms with three sections in this order: sms/text,
	 * delivery/phoneNumber and billing/legalEntity plus serviceName. For example, to "+4412345"
	 * and message "PIN 1234" become data:phoneNumber "+4412345" and data:text "PIN 1234". With the
	 * defaults, the billing values are "UBIS" and "PINSAFE". The alert flag does not change the
	 * output.
	 */
	@Override
	protected void createMessage(Element bodyElem, String to, String message, boolean alert) {
		Document xmlDoc = bodyElem.getOwnerDocument();

		Element sendMsgElement = xmlDoc.createElementNS(wsutNamespace, "wsut:sendInternationalSms");

		Element smsElement = xmlDoc.createElementNS(wsutNamespace, "wsut:sms");
		
		Element textElement = xmlDoc.createElementNS(dataNamespace, "data:text");
		textElement.setTextContent(message);
		
		smsElement.appendChild(textElement);
		sendMsgElement.appendChild(smsElement);
		
		Element deliverySection = xmlDoc.createElementNS(wsutNamespace, "wsut:delivery");
		
		Element toElement = xmlDoc.createElementNS(dataNamespace, "data:phoneNumber");
		toElement.setTextContent(to);
		
		deliverySection.appendChild(toElement);
		sendMsgElement.appendChild(deliverySection);
		
		Element billingSection = xmlDoc.createElementNS(wsutNamespace, "wsut:billing");
		
		Element legalEntity = xmlDoc.createElementNS(dataNamespace, "data:legalEntity");
		legalEntity.setTextContent(configGroup.getString(T_UBIS_LEGALENTITY));
		billingSection.appendChild(legalEntity);
		
		Element serviceName = xmlDoc.createElementNS(dataNamespace, "data:serviceName");
		serviceName.setTextContent(configGroup.getString(T_UBIS_SERVICENAME));
		billingSection.appendChild(serviceName);
		
		sendMsgElement.appendChild(billingSection);

		bodyElem.appendChild(sendMsgElement);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getMessageId() {
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getName() {
		// Fixed name that does not depend on the name passed to the constructor.
		return "ubis";
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean getResult(Document doc, String namespace, String message_id) {
		
		// Every early return below yields this false value.
		boolean success = false;
		
		Element envelopeElement = doc.getDocumentElement();
		// Looks up the SOAP 1.1 envelope namespace by local name. Only the first Body found is
		// inspected.
		NodeList bodyNodelist = envelopeElement.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		
		if (bodyNodelist.getLength() == 0) {
			logger.error("LOG_UBIS_NO_BODY", message_id);
			return success;
		}
		
		Element	bodyElmnt	= (Element) bodyNodelist.item(0);
		NodeList responseNodelist = bodyElmnt.getElementsByTagNameNS(responseNamespace, "sendInternationalSmsResponse");
		
		// Zero or more than one response element counts as failure, and nothing is logged.
		if (responseNodelist == null || responseNodelist.getLength() != 1) { 
			return success;
		}
		
		responseNodelist = ((Element)responseNodelist.item(0)).getElementsByTagNameNS(responseNamespace, "sendInternationalSmsReturn");
		
		if (responseNodelist == null || responseNodelist.getLength() != 1) {
			return success;
		}
		
		Element smsReturn = (Element)responseNodelist.item(0);
		
		// Takes the text of the first code element. A reply with code "0" succeeds; code "12" is
		// logged together with the descr text and fails.
		String code = ((Element)smsReturn.getElementsByTagNameNS(responseDataNamespace, "code").item(0)).getTextContent();

		// Exact string comparison, so a value such as " 0" with surrounding whitespace is treated
		// as an error.
		if (code != null && code.equals("0")) {
			logger.info("LOG_UBIS_MESSAGE_SENT");
			success = true;
		} else {
			String description = ((Element)smsReturn.getElementsByTagNameNS(responseDataNamespace, "descr").item(0)).getTextContent();
			logger.error("LOG_UBIS_ERROR code=" + code + " description=" + description);
		}
		

		return success;
	}
	
	/** {@inheritDoc} */
	@Override
	protected SSLContext getSslContext() {
		return null;
	}
	
	/** {@inheritDoc} */
	public void reloadConfiguration(ConfigurationGroup cf, List<String> errors, List<String> infoMessages) {
		// Any change in this group reapplies the namespace and reloads
		// the URL.
		setNamespace(UBIS_NAMESPACE);
		// Read again on every reload; the empty default is passed on unchanged to setRequestUrl.
		String url = cf.getString(T_UBIS_URL);
		setRequestUrl(url);
	}
	
}
