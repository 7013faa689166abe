/*
 * Parses an admin request XML string into a tree of actuators with SAX, starting from a new
 * DocumentActuator. startElement asks the current actuator for a child matching the tag, links it,
 * saves what addChild returns on a stack and starts the child with the tag's attributes.
 * endElement ends the current actuator and restores the saved one. An unknown tag or an unbalanced
 * end tag fails with a malformed-document error.
 */
package com.dalrevel.pinsafe.server.admin;

import java.io.IOException;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AdminRequestParser extends DefaultHandler
{
	private static final String ADMIN_ERROR_DOCUMENT_MALFORMED = "ADMIN_ERROR_DOCUMENT_MALFORMED";

	private AbstractActuator actuator;
	private Stack<AbstractActuator> stack;
	
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			// end runs on the element being closed before the stack is popped. An end tag with
			// nothing saved raises the malformed error.
			actuator.end();
			actuator = stack.pop();
		}
		catch(EmptyStackException x)
		{
			throw new SAXException("ADMIN_ERROR_DOCUMENT_MALFORMED");
		}
	}
	
	String getSecret()
	{
		// Casts the current actuator, so it works only while that actuator is a DocumentActuator.
		return ((DocumentActuator)actuator).getSecret();
	}
	
	public AbstractActuator parse(String xmlData) throws ParserConfigurationException, SAXException, IOException
	{
		actuator = new DocumentActuator();
		stack = new Stack<AbstractActuator>();
		
		// Null or empty input is rejected before any parsing. The fields are reset first, so a
		// rejected call still clears earlier state.
		if(xmlData == null || xmlData.length() == 0)
			throw new IllegalArgumentException();
		
		//Use an instance of ourselves as the SAX event handler
		 // Parse the input
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs from the request document
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        StringReader xmlReader = new StringReader(xmlData);
        InputSource xmlSource = new InputSource(xmlReader);
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(xmlSource, this);
        return actuator;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		AbstractActuator a;
		if((a=actuator.getActuator(qName)) != null)
		{
			stack.push(actuator.addChild(a));
			actuator = a;
			actuator.start(attributes);
		}
		else
		{
			throw new SAXException("ADMIN_ERROR_DOCUMENT_MALFORMED");
		}
	}
}
