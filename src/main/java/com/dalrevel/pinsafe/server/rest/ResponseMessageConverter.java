/*
 * Parses an agent's XML reply to decide its response type, then hands the same text to the
 * matching ResponseMessageTypes constant to unmarshal it. The type key is the root element name,
 * joined by an underscore to the name of the root's first child unless the root is ParseError.
 * Unparseable text and unknown keys both end in an empty ParseErrorResponseMessage.
 */
package com.dalrevel.pinsafe.server.rest;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.messages.ParseErrorResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.ResponseMessage;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ResponseMessageConverter {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ResponseMessageConverter.class);

	public ResponseMessageConverter() {
	}

	// needed to get sub message type
	private String getIdResponse(String xmlData) {

		Document doc = convertStringToDocument(xmlData);

		String idResponse = ResponseMessageTypes.PARSE_ERROR.getIDResponse();

		// For "<AdminResponse><CheckPassword/></AdminResponse>" the key is
		// "AdminResponse_CheckPassword". The first child is the first DOM node, so whitespace or
		// text before the inner element yields "AdminResponse_#text", which matches no type. A
		// document that fails to parse keeps the "ParseError" key.
		if (doc != null) {
			Node node = doc.getFirstChild();
			idResponse = node.getNodeName();
			Node nodeFirstChild = node.getFirstChild();
			if (!node.getNodeName().equals(ResponseMessageTypes.PARSE_ERROR.getIDResponse()) && nodeFirstChild != null) {
				idResponse += "_" + nodeFirstChild.getNodeName();
			}
		}
		return idResponse;

	}

	/**
	 * Returns null instead of throwing, and logs the error, when the parser cannot be configured
	 * or the text is not well-formed XML.
	 */
	private static Document convertStringToDocument(String xmlStr) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		Document doc;
		try {
			// responses never carry a DOCTYPE; refuse it to block external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xmlStr)));
			return doc;
		} catch (Exception e) {
			LOGGER.error("AGENT_SERVER_ERROR_PARSING_RESPONSE", e);

		}
		return null;
	}

	public ResponseMessage convertStrXmlToResponseMessage(String xmlData) {

		String idResponse = getIdResponse(xmlData);

		// A "ParseError" key from a failed parse matches PARSE_ERROR, which then tries to
		// unmarshal the same bad text and returns its blank message when that fails.
		for (ResponseMessageTypes responseMessageType : ResponseMessageTypes.values()) {
			if (idResponse.equals(responseMessageType.getIDResponse())) {
				return responseMessageType.getResponseMessage(xmlData);
			}
		}

		return new ParseErrorResponseMessage();
	}

}
