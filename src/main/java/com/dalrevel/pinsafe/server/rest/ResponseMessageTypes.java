/*
 * Maps each reply type key built by ResponseMessageConverter to the JAXB class used to read it,
 * and each constant supplies a fresh message object of its class. Unmarshalling goes through a
 * StAX reader with DTD support and external entities turned off. A failure returns the blank
 * object instead of throwing. A new reply type needs a constant whose key matches the root and
 * first-child element names joined by an underscore.
 */
package com.dalrevel.pinsafe.server.rest;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.messages.CheckPasswordResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.ParseErrorResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.ResponseMessage;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public enum ResponseMessageTypes {

	PARSE_ERROR("ParseError") {
		@Override
		public ResponseMessage getResponseMessage(String xmlData) {
			return convertStringXmlToResponseMessage(new ParseErrorResponseMessage(), xmlData);
		}
	},
	
	/**
	 * The key is the root element AdminResponse joined to its first child element CheckPassword.
	 */
	CHECK_PASSWORD("AdminResponse_CheckPassword") {
		@Override
		public ResponseMessage getResponseMessage(String xmlData) {
			return convertStringXmlToResponseMessage(new CheckPasswordResponseMessage(), xmlData);
		}
	}
	;
	
	private String idResponse;
	private final static PINsafeLogger LOGGER = PINsafeLogger.getLogger(ResponseMessageConverter.class);
	
	ResponseMessageTypes(String idResponse) {
		this.idResponse = idResponse;
	}
	
	public String getIDResponse() {
		return idResponse;
	}
	
	/**
	 * A new JAXBContext is built on each call from the blank object's class. On a JAXB or StAX
	 * failure the error is logged and the untouched blank instance is returned, so callers still
	 * get an empty message of the expected type. The cast relies on the unmarshalled root mapping
	 * to a ResponseMessage.
	 */
	private static ResponseMessage convertStringXmlToResponseMessage(ResponseMessage responseMessage, String xmlData) {
		try {

			JAXBContext jaxbContext = JAXBContext.newInstance(responseMessage.getClass());

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// no DTDs or external entities in responses
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			responseMessage = (ResponseMessage) jaxbUnmarshaller.unmarshal(
					inputFactory.createXMLStreamReader(new BufferedReader(new StringReader(xmlData))));

		} catch (JAXBException | XMLStreamException e) {
			LOGGER.error("AGENT_SERVER_ERROR_PARSING_RESPONSE", e);
		}
		return responseMessage;
	}

	public abstract ResponseMessage getResponseMessage (String xmlData);
	
}
