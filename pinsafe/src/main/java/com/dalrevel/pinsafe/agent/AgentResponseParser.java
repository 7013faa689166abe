/*
 * Parses an agent response into fields using SAX callbacks, in the same way as the request parser.
 * parse() resets all fields, then runs a parser that will not load external entities or DTDs. Text
 * is buffered between tags, and endElement files the trimmed text under the element name, ignoring
 * case. Warning elements collect into a list, and name/data pairs fill a table.
 */
package com.dalrevel.pinsafe.agent;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to parse authentication response packets of the PINsafe
 * agent XML protocol.
 */
public final class AgentResponseParser
	extends DefaultHandler
{
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AgentResponseParser.class);
	//
	private String version;
	private String requestId;
	private String result;
	private String sessionId;
	private String securityStrings;
	private String resetCode;
	private String error;
	/**
	 * Collects every warning element in document order; duplicates are kept.
	 */
	private ArrayList<String> warnings;
	private String thirdPartyName;
	/**
	 * Keyed by the latest name text; for <name>n</name><data>d</data>, the entry is n -> d, and a
	 * repeated name overwrites the earlier entry.
	 */
	private Hashtable<String, String> thirdPartyReturn;

	/**
	 * Holds only the text since the last start or end tag, because both callbacks clear it.
	 */
	private StringBuffer charBuffer;

	public AgentResponseParser()
	{
		super();
		LOGGER.debugEntering();
		this.charBuffer = new StringBuffer();
		LOGGER.debugLeaving();
	}

	@Override
	public void characters(char[] ch, int start, int len)
		throws SAXException
	{
		LOGGER.debugEntering(ch, start, len);
		this.charBuffer.append(ch, start, len);
		LOGGER.debugLeaving();
	}

	@Override
	public void endElement(String uri, String localName, String elementName)
		throws SAXException
	{
		LOGGER.debugEntering(uri, localName, elementName);
		// Trimming turns whitespace-only content into the empty string, the same value reset()
		// leaves for an element that never appears.
		String text = this.charBuffer.toString().trim();
		this.charBuffer.setLength(0);
		if (elementName.equalsIgnoreCase("version"))
		{
			this.version = text;
		}
		else if (elementName.equalsIgnoreCase("requestid"))
		{
			this.requestId = text;
		}
		else if (elementName.equalsIgnoreCase("result"))
		{
			this.result = text;
		}
		else if (elementName.equalsIgnoreCase("sessionid"))
		{
			this.sessionId = text;
		}
		else if (elementName.equalsIgnoreCase("securitystring"))
		{
			this.securityStrings = text;
		}
		else if (elementName.equalsIgnoreCase("resetCode"))
		{
			this.resetCode = text;
		}
		else if (elementName.equalsIgnoreCase("error"))
		{
			this.error = text;
		}
		else if (elementName.equalsIgnoreCase("warning"))
		{
			// Unlike the scalar fields, which keep only the last value, each warning adds one
			// entry.
			this.warnings.add(text);
		}
		else if (elementName.equalsIgnoreCase("name"))
		{
			this.thirdPartyName = text;
		}
		else if (elementName.equalsIgnoreCase("data"))
		{
			// A data element with no earlier name element is stored under the empty string.
			this.thirdPartyReturn.put(this.thirdPartyName, text);
		}
		LOGGER.debugLeaving();
	}

	/**
	 * Any error is fatal as no further processing can take place.
	 */
	@Override
	public void error(SAXParseException exception)
		throws SAXException
	{
		LOGGER.debugEntering(exception);
		LOGGER.debugLeaving();
		// Without this override, DefaultHandler ignores recoverable errors; rethrowing makes them
		// abort the parse.
		throw exception;
	}

	public String getError()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.error);
		return this.error;
	}

	public String getRequestId()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.requestId);
		return this.requestId;
	}

	public String getResetCode()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.resetCode);
		return this.resetCode;
	}

	public String getResult()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.result);
		return this.result;
	}

	public String getSecurityStrings()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.securityStrings);
		return this.securityStrings;
	}

	public String getSessionId()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.sessionId);
		return this.sessionId;
	}

	public Hashtable<String, String> getThirdPartyReturn()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.thirdPartyReturn);
		return this.thirdPartyReturn;
	}

	public String getVersion()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.version);
		return this.version;
	}

	public ArrayList<String> getWarnings()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.warnings);
		return this.warnings;
	}

	/**
	 * Parse the specified response; parser exceptions are passed on to the
	 * caller.
	 */
	public void parse(String response)
		throws ParserConfigurationException, SAXException, IOException
	{
		LOGGER.debugEntering(response);
		// Results from the previous call are cleared before the null or empty check, so a rejected
		// response leaves the fields blank.
		reset();
		if ((response == null) || (response.length() == 0))
		{
			throw new IllegalArgumentException();
		}
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is only honoured by parsers that support it; otherwise setFeature
		// throws an exception, which parse() passes to its caller.
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = new StringReader(response);
		InputSource source = new InputSource(reader);
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(source, this);
		LOGGER.debugLeaving();
	}

	/**
	 * Initialise the parser data items between calls (as this object is
	 * reused.)
	 */
	private void reset()
	{
		LOGGER.debugEntering();
		this.version = "";
		this.requestId = "";
		this.result = "";
		this.sessionId = "";
		this.securityStrings = "";
		this.resetCode = "";
		this.error = "";
		this.warnings = new ArrayList<String>();
		this.thirdPartyName = "";
		// A new list and table for each parse leave earlier returned objects unchanged.
		this.thirdPartyReturn = new Hashtable<String, String>();
		LOGGER.debugLeaving();
	}

	@Override
	public void startElement(String uri, String localName, String elementName, Attributes attributes)
		throws SAXException
	{
		LOGGER.debugEntering(uri, localName, elementName, attributes);
		this.charBuffer.setLength(0);
		LOGGER.debugLeaving();
	}

}
