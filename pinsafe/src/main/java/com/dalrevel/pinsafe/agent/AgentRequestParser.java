/*
 * Parses one XML agent request into string fields using SAX callbacks. parse() first clears every
 * field with reset(), then runs a parser that has external entities and external DTD loading
 * turned off, with this object as the handler. startElement empties the shared text buffer,
 * characters() appends to it, and endElement trims the buffered text and stores it in the field
 * whose element name matches; unknown elements are ignored. The getters return what the last parse
 * stored, and the instance is reused between calls without any locking.
 */
package com.dalrevel.pinsafe.agent;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.IOException;
import java.io.StringReader;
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
 * This class handles the parsing of XML transport messages sent to and from
 * PINsafe.
 * Request message parsing.
 */
public final class AgentRequestParser
	extends DefaultHandler
{
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AgentRequestParser.class);
	//
	private String version;
	/**
	 * Each field holds the trimmed text of the last element with the matching name, or the empty
	 * string set by reset() if no such element appeared.
	 */
	private String secret;
	private String requestID;
	private String source;
	private String action;
	private String username;
	private String password;
	private String newpassword;
	private String otc;
	private String sessionContext;
	private String newotc;
	private String resetCode;
	private String thirdPartyName;
	/**
	 * Maps each name element's text to the text of the data element that follows it; a repeated
	 * name overwrites the earlier entry.
	 */
	private Hashtable<String, String> thirdPartyData;

	/**
	 * Cleared at every start and end tag, so a parent element's text is only what follows its last
	 * child.
	 */
	private StringBuffer textBuffer;

	public AgentRequestParser()
	{
		super();
		LOGGER.debugEntering();
		this.textBuffer = new StringBuffer();
		LOGGER.debugLeaving();
	}

	@Override
	public void characters(char[] ch, int start, int len)
		throws SAXException
	{
		LOGGER.debugEntering(ch, start, len);
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than stored.
		this.textBuffer.append(ch, start, len);
		LOGGER.debugLeaving();
	}

	@Override
	public void endElement(String uri, String localName, String elementName)
		throws SAXException
	{
		LOGGER.debugEntering(uri, localName, elementName);
		// Clearing after reading stops this element's text from joining its parent's; for
		// <a><b>x</b>y</a>, b gets "x" and a gets "y".
		String text = this.textBuffer.toString().trim();
		this.textBuffer.setLength(0);
		// Only "version" is matched with case; the other names ignore case, so "RequestID" and
		// "requestid" both set requestID.
		if (elementName.equals("version"))
		{
			this.version = text;
		}
		else if (elementName.equalsIgnoreCase("secret"))
		{
			this.secret = text;
		}
		else if (elementName.equalsIgnoreCase("requestid"))
		{
			this.requestID = text;
		}
		else if (elementName.equalsIgnoreCase("source"))
		{
			this.source = text;
		}
		else if (elementName.equalsIgnoreCase("action"))
		{
			this.action = text;
		}
		else if (elementName.equalsIgnoreCase("username"))
		{
			this.username = text;
		}
		else if (elementName.equalsIgnoreCase("password"))
		{
			this.password = text;
		}
		else if (elementName.equalsIgnoreCase("newpassword"))
		{
			this.newpassword = text;
		}
		else if (elementName.equalsIgnoreCase("otc"))
		{
			this.otc = text;
		}
		else if (elementName.equalsIgnoreCase("newotc"))
		{
			this.newotc = text;
		}
		else if (elementName.equalsIgnoreCase("resetcode"))
		{
			this.resetCode = text;
		}
		else if (elementName.equalsIgnoreCase("sessioncontext"))
		{
			this.sessionContext = text;
		}
		else if (elementName.equalsIgnoreCase("name"))
		{
			this.thirdPartyName = text;
		}
		else if (elementName.equalsIgnoreCase("data"))
		{
			// The key is the most recent name text; a data element with no earlier name is stored
			// under the empty string from reset().
			this.thirdPartyData.put(this.thirdPartyName, text);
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
		// Rethrowing turns recoverable errors, which DefaultHandler would ignore, into a failure
		// of parse().
		throw exception;
	}

	public String getAction()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.action);
		return this.action;
	}

	public String getNewOTC()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.newotc);
		return this.newotc;
	}

	public String getNewPassword()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.newpassword);
		return this.newpassword;
	}

	public String getOTC()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.otc);
		return this.otc;
	}

	public String getPassword()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.password);
		return this.password;
	}

	public String getRequestID()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.requestID);
		return this.requestID;
	}

	public String getResetCode()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.resetCode);
		return this.resetCode;
	}

	public String getSecret()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.secret);
		return this.secret;
	}

	public String getSessionContext()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.sessionContext);
		return this.sessionContext;
	}

	public String getSource()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.source);
		return this.source;
	}

	public Hashtable<String, String> getThirdPartyData()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.thirdPartyData);
		return this.thirdPartyData;
	}

	public String getUsername()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.username);
		return this.username;
	}

	public String getVersion()
	{
		LOGGER.debugEntering();
		LOGGER.debugLeaving(this.version);
		return this.version;
	}

	/**
	 * Parse the specified request; parser exceptions are passed on to the
	 * caller.
	 */
	public void parse(String request)
		throws ParserConfigurationException, SAXException, IOException
	{
		LOGGER.debugEntering(request);
		// The reset runs before the argument check, so a null or empty request still clears the
		// previous results before the IllegalArgumentException.
		reset();
		if ((request == null) || (request.length() == 0))
		{
			throw new IllegalArgumentException();
		}
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// If the JAXP implementation does not recognise a feature name, setFeature throws, and
		// parse() passes the exception to its caller.
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = new StringReader(request);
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
		this.version = "";
		this.secret = "";
		this.requestID = "";
		this.source = "";
		this.action = "";
		this.username = "";
		this.password = "";
		this.newpassword = "";
		this.otc = "";
		this.sessionContext = "";
		this.newotc = "";
		this.resetCode = "";
		this.thirdPartyName = "";
		// Each parse gets a new table, so a table returned earlier by getThirdPartyData() is not
		// changed by later parses.
		this.thirdPartyData = new Hashtable<String, String>();
	}

	@Override
	public void startElement(String uri, String localName, String elementName, Attributes attributes)
		throws SAXException
	{
		LOGGER.debugEntering(uri, localName, elementName, attributes);
		// Drops text seen before this tag, such as whitespace between sibling elements.
		this.textBuffer.setLength(0);
		LOGGER.debugLeaving();
	}
}
