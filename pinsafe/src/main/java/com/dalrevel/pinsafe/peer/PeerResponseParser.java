package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple SPM peer XML response parser.
 *
 */
public class PeerResponseParser extends DefaultHandler
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerResponseParser.class);
	
	//	The current character buffer.
	private StringBuffer charBuffer;
	
	//	The version of the peer communication protocol.
	private String version;
	
	//	The peer response. 
	private String result;
	
	//	The peer error.
	private String error;

	//	The peer user list.
	private HashSet<String> users;
	
	//	Indicates whether user names are case sensitive or not.
	private boolean casesensitive;
	
	/**
	 * Standard constructor.
	 */
	public PeerResponseParser()
	{
		logger.debugEntering();
		charBuffer = new StringBuffer();
		logger.debugLeaving();
	}

	/**
	 * Captures the current content.
	 */
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException
	{
		logger.debugEntering(chars, start, length);
		// SAX may split one element's text across several calls, so the text is appended.
		charBuffer.append(chars, start, length);
		logger.debugLeaving();
	}
	
	/**
	 * Ends the current element.
	 */
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		logger.debugEntering(uri, name, qName);
		// The value is trimmed, and it holds only text since the most recent start tag.
		String data = charBuffer.toString().trim();
		charBuffer.setLength(0);
		// Element names are matched on the qualified name, ignoring case.
		if (qName.equalsIgnoreCase("version"))
		{
			version = data;
		}
		else if (qName.equalsIgnoreCase("result"))
		{
			result = data;
		}
		else if (qName.equalsIgnoreCase("error"))
		{
			error = data;
		}
		else if (qName.equalsIgnoreCase("user"))
		{
			// This relies on casesensitive from the enclosing users tag; names are lower-cased
			// when it is false. Duplicates collapse in the set.
			users.add(casesensitive ? data : data.toLowerCase());
		}
		logger.debugLeaving();
	}
	
	/**
	 * Logs the exception so it appears in the log file, then re-throws it.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		logger.debugEntering(e);
		logger.debugLeaving();
		// Rethrowing turns recoverable errors into fatal ones, so parse fails with SAXException.
		throw e;
	}

	/**
	 * Returns the error for this response.
	 * 
	 * @return the error, or an empty string if there is none.
	 */
	public String getError()
	{
		logger.debugEntering();
		logger.debugLeaving(error);
		return error;
	}

	/**
	 * Returns the result for this response.
	 * 
	 * @return the result.
	 */
	public String getResult()
	{
		logger.debugEntering();
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Returns the case sensitivity details associated with this response.
	 * 
	 * @return True if users are case sensitive, or false otherwise.
	 */
	public boolean getSensitivity()
	{
		return casesensitive;
	}
	
	/**
	 * Returns the users contained in the response.
	 * 
	 * @return the user name list.
	 */
	public HashSet<String> getUsers()
	{
		logger.debugEntering();
		logger.debugLeaving(users);
		return users;
	}
	
	/**
	 * Returns the version of the peer communication protocol.
	 * 
	 * @return the version.
	 */
	public String getVersion()
	{
		logger.debugEntering();
		logger.debugLeaving(version);
		return version;
	}
	
	/**
	 * Parse the peer XML.
	 * 
	 * @param xml - the XML text to parse.
	 * @throws ParserConfigurationException if there's a parser configuration problem.
	 * @throws SAXException if there's an XML parsing problem.
	 * @throws IOException if there's an underlying messaging problem.
	 */
	public void parse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		logger.debugEntering(xml);
		
		//	Reset data storage
		reset();
		
		//	Validate arguments.
		if ((xml == null) || (xml.length() == 0))
		{
			// Reset has already run, so even rejected input clears the previous response.
			throw new IllegalArgumentException();
		}
		
		//	Parse the XML, without resolving external entities or DTDs.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Entity and DTD loading are disabled so response text cannot make the parser read
		// external resources.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = new StringReader(xml);
		InputSource source = new InputSource(reader);
		factory.newSAXParser().parse(source, this);
		
		logger.debugLeaving();
	}
	
	/**
	 * Clears the parser data store.
	 */
	private void reset()
	{
		logger.debugEntering();
		version = "";
		result = "";
		error = "";
		// Sensitivity is reset so a response without a users element reads as case-insensitive.
		casesensitive = false;
		users = new HashSet<String>();
		logger.debugLeaving();
	}

	/**
	 * Logs element details and clears the character buffer.
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException
	{
		logger.debugEntering(uri, name, qName, attributes);

		if (qName.equalsIgnoreCase("users"))
		{
			// A missing attribute or any value other than "true" gives false.
			casesensitive = Boolean.parseBoolean(attributes.getValue("casesensitive"));
		}
		
		charBuffer.setLength(0);
		logger.debugLeaving();
	}
}
