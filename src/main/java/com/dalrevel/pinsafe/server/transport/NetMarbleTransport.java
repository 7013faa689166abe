package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.StringReader;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Outbound transport for an HTTP GET SMS gateway with an XML response.
 */
public class NetMarbleTransport extends AbstractHttpGetTransport 
{
	/** Config parameter - URL */
	private static final String T_NETMARBLE_URL = "url";
	/** Config parameter - Sender phone number */
	private static final String T_SENDER_PHONE = "sender";
	/** Config parameter - Server IP address */
	private static final String T_SERVER_IP = "server";
	/** Config parameter - Application identifier */
	private static final String T_GAME_CODE = "gamecode";
	/** Config parameter - Encoding */
	private static final String T_ENCODING = "encoding";
	
	/** URL parameter - Message text */
	private static final String MESSAGE_PARAM = "pSendMsg";
	/** URL parameter - Destination phone number */
	private static final String DESTINATION_PARAM = "pReceivePhoneNum";
	/** URL parameter - Source phone number */
	private static final String SOURCE_PARAM = "pSendPhoneNum";
	/** URL parameter - IP address of server */
	private static final String SERVER_IP_PARAM = "pServerIP";
	/** URL parameter - Application identifier */
	private static final String GAME_CODE_PARAM = "pGameCode";
	
	/** Default for T_NETMARBLE_URL configuration parameter */
	private static final String DEFAULT_URL = "http://sms-gateway.example/WebRnd/_html/fox_sms/MonitorSmsSend.asp";

	/** Default for T_ENCODING configuration parameter */
	private static final String DEFAULT_ENCODING = "UTF8";
	
	/** Message response root tag */
	private static final String RESP_ROOT = "Perf";
	
	/** Message tag */
	private static final String RESP_SMS = "SMS";
	
	/** Message result tag */
	private static final String RESP_RESULT = "success";
	
	/** Logging */
	private static PINsafeLogger logger = PINsafeLogger.getLogger(NetMarbleTransport.class);


	/**
	 * Construct the transport.  Register configuration parameters with the superclass.
	 * @param identifier the transport instance name
	 */
	public NetMarbleTransport(String identifier)
	{
		super(identifier);
	
		configGroup.registerString(T_NETMARBLE_URL, DEFAULT_URL);
		configGroup.registerString(T_SENDER_PHONE, "");
		configGroup.registerString(T_SERVER_IP, "");
		configGroup.registerString(T_GAME_CODE, "");
		// "UTF8" is a Java alias for the UTF-8 charset.
		configGroup.registerString(T_ENCODING, DEFAULT_ENCODING);
		
		registerConfig();
	}


	/**
	 * Get the character encoding used for the request.
	 * @return the configured encoding
	 */
	protected String getEncoding()
	{
		return configGroup.getString(T_ENCODING);
	}


	/**
	 * Return the name of this transport.
	 * @return the name
	 */
	public String getName() {
		return "netmarble";
	}

	
	/**
	 * Handle specific response processing. Note that all we can do in the case
	 * of error is log the error.
	 * @return true for success false otherwise
	 */
	private boolean handleResponse()
	{
		String response = getResponse();
		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			// the response comes from a remote server, so external entities are not resolved
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFact.setExpandEntityReferences(false);
			DocumentBuilder docBuild = docFact.newDocumentBuilder();
			// A null response makes StringReader throw, which is also caught below as an invalid
			// response.
			StringReader docReader = new StringReader(response);
			Document respDoc = docBuild.parse(new InputSource(docReader));
			
			Element rootElem = respDoc.getDocumentElement();
			if (rootElem == null) {
				logger.error("TRANSPORT_NETMARBLE_UNEXPECTED_RESPONSE", response);
				return false;
			}
			if (!RESP_ROOT.equals(rootElem.getNodeName())) {
				logger.error("TRANSPORT_NETMARBLE_UNEXPECTED_RESPONSE", response);
				return false;
			}
			// getElementsByTagName searches all descendants, not only direct children.
			NodeList smsElems = rootElem.getElementsByTagName(RESP_SMS);
			// Exactly one SMS element is required; none or several is treated as an unexpected
			// response.
			if (smsElems.getLength() != 1) {
				logger.error("TRANSPORT_NETMARBLE_UNEXPECTED_RESPONSE", response);
				return false;
			}
			Element smsElem = (Element)smsElems.item(0);
			
			NodeList resultElems = smsElem.getElementsByTagName(RESP_RESULT);
			if (resultElems.getLength() != 1) {
				logger.error("TRANSPORT_NETMARBLE_UNEXPECTED_RESPONSE", response);
				return false;
			}
			Element resultElem = (Element)resultElems.item(0);
			// Only the text "0" means failure. Any other content, including empty, is taken as
			// success.
			if ("0".equals(resultElem.getTextContent())) {
				logger.error("TRANSPORT_NETMARBLE_ERROR_RESPONSE", response);
				return false;
			}
			logger.info("TRANSPORT_NETMARBLE_RESPONSE", response);
		} catch (Exception e) {
			logger.error("TRANSPORT_NETMARBLE_INVALID_RESPONSE", response);
			return false;
		}
		return true;
	}
	

	/**
	 * Perform the send.
	 * @param destination destination phone number
	 * @param text the message text
	 * @param alert is this message an alert
	 * @return true for success false otherwise
	 */
	protected boolean sendMessageText(String destination, String text, boolean alert)
	{
		// LinkedHashMap keeps the request parameters in the order they are put here.
		LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		
		params.put(MESSAGE_PARAM, text);
		params.put(DESTINATION_PARAM, destination);
		params.put(SOURCE_PARAM, configGroup.getString(T_SENDER_PHONE));
		params.put(SERVER_IP_PARAM, configGroup.getString(T_SERVER_IP));
		params.put(GAME_CODE_PARAM, configGroup.getString(T_GAME_CODE));
		
		boolean result = sendMessage(configGroup.getString(T_NETMARBLE_URL), params);
		
		// The XML body is only parsed after the HTTP send itself succeeded.
		if (result) {
			result &= handleResponse();
		}
		return result;
	}

}
