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
 * Simple SPM incoming peer XML request parser.
 */
public class PeerRequestParser extends DefaultHandler
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerRequestParser.class);
	
	//	The current character buffer.
	private StringBuffer charBuffer;
	
	//	The version of the peer communication protocol.
	private String version;
	
	//	The requested peer action e.g. GetUsers
	private String action;
	
	//	The peer secret.
	private String secret;
	
	//	The name of the incoming server.
	private String server;
	
	//	The set of users.
	private HashSet<String> users;
	
	//	Indicates whether the user names should be considered case sensitive.
	private boolean casesensitive;
	
	/**
	 * Standard constructor.
	 */
	public PeerRequestParser()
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
		// SAX may deliver one element's text in several calls, so the text is appended rather than
		// assigned.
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
		// The value is trimmed, so indentation around values is ignored. The buffer is cleared at
		// every start tag, so only text since the last start tag is read.
		String data = charBuffer.toString().trim();
		charBuffer.setLength(0);
		// Matching uses the qualified name, ignoring case and namespaces.
		if (qName.equalsIgnoreCase("version"))
		{
			version = data;
		}
		else if (qName.equalsIgnoreCase("action"))
		{
			action = data;
		}
		else if (qName.equalsIgnoreCase("secret"))
		{
			secret = data;
		}
		else if (qName.equalsIgnoreCase("server"))
		{
			server = data;
		}
		else if (qName.equalsIgnoreCase("user"))
		{
			// This relies on casesensitive having been set by the enclosing users start tag; when
			// false, "Bob" is stored as "bob". Duplicate names collapse in the set.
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
		// Rethrowing turns recoverable parse errors into fatal ones. Parsing stops and parse
		// throws SAXException.
		throw e;
	}

	/**
	 * Returns the requested action for this request.
	 * 
	 * @return the action.
	 */
	public String getAction()
	{
		logger.debugEntering();
		logger.debugLeaving(action);
		return action;
	}

	/**
	 * Returns the requested secret for this peer request.
	 * 
	 * @return the requested secret.
	 */
	public String getSecret()
	{
		logger.debugEntering();
		logger.debugLeaving(secret);
		return secret;
	}
	
	/**
	 * Indicates whether the user names are case sensitive.
	 * 
	 * @return true if case sensitive false otherwise.
	 */
	public boolean getSensitivity()
	{
		return casesensitive;
	}
	
	/**
	 * Returns the requested server for this peer request.
	 * 
	 * @return The server name.
	 */
	public String getServer()
	{
		return server;
	}
	
	/**
	 * Returns the users contained in the request.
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
			// Reset runs before this check, so a rejected call still clears the earlier results.
			throw new IllegalArgumentException();
		}
		
		//	Parse the XML, without resolving external entities or DTDs.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities and DTD loading are disabled, so request text cannot make the parser
		// fetch files or URLs. setFeature throws if the parser does not recognise a feature, and
		// that exception leaves parse.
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
		action = "";
		secret = "";
		server = null;
		casesensitive = false;
		// A new set is created for each parse, so a set returned by an earlier getUsers call is
		// not changed later.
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
		
		//	Set the casesensitive details for the incoming users.
		if (qName.equalsIgnoreCase("users"))
		{
			// A missing attribute, or any value other than "true" in any case, gives false.
			casesensitive = Boolean.parseBoolean(attributes.getValue("casesensitive"));
		}
		
		// Text that comes before a child element is discarded here.
		charBuffer.setLength(0);
		logger.debugLeaving();
	}
}
