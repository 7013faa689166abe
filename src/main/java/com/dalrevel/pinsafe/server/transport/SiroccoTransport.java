/*
 * Sends SMS through a SOAP service by filling the request body with credentials, a service number,
 * the destination and the text, then judging success from the response's item element. The
 * constructor registers the settings, loads them once through reloadConfiguration and then listens
 * for changes. reloadConfiguration pushes the namespace and URL to the SOAP base class and caches
 * the username, password and service number used by createMessage. getResult checks the response
 * structure step by step and accepts only a single item whose error flag is set and is not "true".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiroccoTransport
	extends AbstractSoapTransport
	implements ConfigurationListener
{
	private static final String SIROCCO_NAMESPACE =
		"http://i3g.com/Sirocco20";
	
	private static final String SOAP_ACTION = "submitMTText";
	
	private static final String T_SIROCCO_NAMESPACE = "namespace";
	private static final String T_SIROCCO_URL = "url";
	private static final String T_SIROCCO_USERNAME = "principal";
	private static final String H_SIROCCO_PASSWORD = "credential";
	private static final String T_SIROCCO_SERVICE = "serviceNumber";
		
	private static final PINsafeLogger logger =
		PINsafeLogger.getLogger(SiroccoTransport.class);
	
	/**
	 * Credentials and service number cached by reloadConfiguration and written into every request
	 * body.
	 */
	private String username;
	private String password;
	private String serviceId;
	
	public SiroccoTransport(final String identifier)
	{
		super(
			identifier, 
			SIROCCO_NAMESPACE, 
			SOAP_ACTION,
			logger
			);
			
		configGroup.registerString(
			T_SIROCCO_NAMESPACE, 
			SIROCCO_NAMESPACE
			);
			
		configGroup.registerString(T_SIROCCO_URL, "");
		configGroup.registerString(T_SIROCCO_USERNAME, "");
		configGroup.registerEncrypted(H_SIROCCO_PASSWORD);
		configGroup.registerString(T_SIROCCO_SERVICE, "");
		
		registerConfig();
		// Loading before adding the listener fills the cached fields at construction; later
		// changes to the group reach reloadConfiguration through the listener.
		reloadConfiguration(configGroup, null, null);
		configGroup.addListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.transport.AbstractSoapTransport#createHeader(org.w3c.dom.Element, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	protected void createHeader(
		final Element soapHeader,
		final String destination,
		final String text,
		final boolean alert
		)
	{	
	}
	
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.transport.AbstractSoapTransport#createMessage(org.w3c.dom.Element, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	protected void createMessage(
		final Element soapBody,
		final String destination,
		final String text,
		final boolean alert
		)
	{
		// Builds an action element named by getSoapAction() in the configured namespace, holding
		// principal and credential, then one items list with a single item at rate 0 carrying
		// serviceNumber, mobile and message; the destination is used exactly as passed in.
		Document doc = soapBody.getOwnerDocument();
		
		String namespace = getNamespace();
		
		Element actionElem = doc.createElementNS(namespace, getSoapAction());
		
		Element elem = doc.createElementNS(namespace, "principal");
		elem.setTextContent(username);
		actionElem.appendChild(elem);
		
		elem = doc.createElementNS(namespace, "credential");
		elem.setTextContent(password);
		actionElem.appendChild(elem);
		
		Element items = doc.createElementNS(namespace, "items");
		
		Element item = doc.createElementNS(namespace, "item");
		item.setAttribute("rate", "0");
		
		elem = doc.createElementNS(namespace, "serviceNumber");
		elem.setTextContent(serviceId);
		item.appendChild(elem);
		
		elem = doc.createElementNS(namespace, "mobile");
		elem.setTextContent(destination);
		item.appendChild(elem);
			
		elem = doc.createElementNS(namespace, "message");
		elem.setTextContent(text);
		item.appendChild(elem);
		
		items.appendChild(item);
		
		actionElem.appendChild(items);
		
		soapBody.appendChild(actionElem);
	}
	
	@Override
	protected String getMessageId()
	{
		// No message id is produced, and getResult ignores its messageID argument.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.transport.AbstractTransport#getName()
	 */
	@Override
	public String getName()
	{
		return "sirocco";
	}
	
	@Override
	protected boolean getResult(
		final Document response,
		final String namespace,
		final String messageID
		)
	{
		// Walks the Body, then exactly one submitMTTextResponse, exactly one submitMTTextReturn
		// and exactly one item, returning false with a logged code at the first step that is
		// missing or repeated.
		boolean result = false;
		
		NodeList nodes = response.getDocumentElement()
			.getElementsByTagNameNS(
				"http://schemas.xmlsoap.org/soap/envelope/",
				"Body"
				);
		
		// Only the first SOAP 1.1 envelope Body is examined.
		if(nodes.getLength() == 0)
		{
			logger.error("SOAP_NO_BODY");
			return false;
		}
		
		Element body = (Element)nodes.item(0);
		
		nodes = body
			.getElementsByTagNameNS(namespace, "submitMTTextResponse");
		
		if(nodes == null || nodes.getLength() != 1)
		{
			logger.error("SOAP_NO_RESPONSE");
			return false;
		}
		
		Element respElem = (Element)nodes.item(0);
		nodes = respElem.getElementsByTagNameNS(
			namespace, "submitMTTextReturn"
			);
		
		if(nodes == null || nodes.getLength() != 1)
		{
			logger.error("SOAP_NO_RESPONSE");
			return false;
		}
		
		Element returnElem = (Element)nodes.item(0);
		nodes = returnElem.getElementsByTagNameNS(
			namespace, "item"
			);
		
		if(nodes == null || nodes.getLength() == 0)
		{
			logger.error("SOAP_NO_RESPONSE");
			return false;
		}
		
		if(nodes.getLength() > 1)
		{
			logger.error("SIROCCO_TOO_MANY_ITEMS");
			return false;
		}
		
		Element itemElem = (Element)nodes.item(0);
		
		// DOM getAttribute returns an empty string for a missing attribute, so an absent error
		// flag counts as a failure.
		String errorFlag = itemElem.getAttribute("error");
		String errorMessage = itemElem.getAttribute("errorMessage");
		
		// Success needs an error value other than empty or "true", such as "false"; on failure the
		// errorMessage is logged when present.
		if(errorFlag == null || "".equals(errorFlag) || "true".equals(errorFlag))
		{
			if(errorMessage == null || "".equals(errorMessage))
			{
				logger.error("SIROCCO_NO_ERROR");
				return false;
			}
			
			logger.error("SIROCCO_ERROR", errorMessage);
			return false;
		}
		
		result = true;
		logger.info("SIROCCO_MESSAGE_SENT");
		return result;
	}
		
	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.server.config.ConfigurationGroup, java.util.List, java.util.List)
	 */
	@Override
	public void reloadConfiguration(
		final ConfigurationGroup group,
		final List<String> errors,
		final List<String> infoMessages
		)
	{
		// The errors and infoMessages lists are not used, which is why the constructor can pass
		// null for both.
		setNamespace(group.getString(T_SIROCCO_NAMESPACE));
		setRequestUrl(group.getString(T_SIROCCO_URL));
		username = group.getString(T_SIROCCO_USERNAME);
		password = group.getEncrypted(H_SIROCCO_PASSWORD);
		serviceId = group.getString(T_SIROCCO_SERVICE);
	}
}
