package com.dalrevel.pinsafe.server.peer;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse requests from PINsafe peers.
 *
 */
public class PeerRequestParser extends DefaultHandler {
		
	// Parser data
	private String action;
	/**
	 * Cleared at every start and end tag, so an element's data is only the text since the last tag
	 * boundary.
	 */
	private StringBuffer charBuffer = new StringBuffer();
	private boolean casesensitive;
	private String secret;
	private String server;
	private HashSet<String> users;
	private String version;
	
	
	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		  charBuffer.append(ch, start, length);
	}   
	
	   
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {		
		// Element names are matched case-insensitively on qName, and the text is trimmed.
		String data = charBuffer.toString().trim();
		
		charBuffer.setLength(0);
		
		if(qName.equalsIgnoreCase("version")) {
			version = data;
		} else if (qName.equalsIgnoreCase("action")) {
			action = data;
		} else if (qName.equalsIgnoreCase("secret")) {
			secret = data;
		} else if (qName.equalsIgnoreCase("server")) {
			server = data;
		} else if(qName.equalsIgnoreCase("user")) {
			// Names are lower-cased unless a preceding users element set casesensitive to true.
			users.add(casesensitive ? data : data.toLowerCase());
		}
	}
	
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		// Recoverable errors are rethrown, so parsing stops instead of continuing.
		throw e;        
	}
	
	
	/**
	 * Get the peer action from request.
	 */
	public String getAction() {
		return action;
	}
	
	/**
	 * Get the secret from the request.
	 */
	public String getSecret() {
		return secret;
	}


	/**
	 * True if the case sensitvity mode of the peer is sensitive.
	 */
	public boolean getSensitivity() {
		return casesensitive;
	}
	
	/**
	 * Get the server name from request.
	 */
	public String getServer() {
		return server;
	}
	
	
	/**
	 * Get users from request.
	 */
	public HashSet<String> getUsers() {
		return users;
	}
	
	/**
	 * Get the version from request.
	 */
	public String getVersion() {
		return version;
	}
	
	
	/**
	 * Parses an XML request from a peer.
	 */
	public void parse(String xmlData) throws ParserConfigurationException, SAXException, IOException {
		// Clears version, action, secret, server, sensitivity and users first, even when the input is
		// then rejected.
		reset();
		// Null or empty input raises IllegalArgumentException rather than a SAX exception.
		if(xmlData == null || xmlData.length() == 0) {
			throw new IllegalArgumentException();
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader xmlReader = new StringReader(xmlData);
		InputSource xmlSource = new InputSource(xmlReader);
		SAXParser saxParser = factory.newSAXParser();

		saxParser.parse(xmlSource, this);
	}
	
	
	/**
	 * Reset the internal data state.
	 */
	private void reset() {		
		version = "";
		action = "";
		secret ="";
		server = null;
		casesensitive = false;
		users = new HashSet<>();
	}
	
	
	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(qName.equalsIgnoreCase("users")) {
			// parseBoolean gives true only for "true" in any case. A missing attribute gives
			// false.
			casesensitive = Boolean.parseBoolean(attributes.getValue("casesensitive"));
		} 
		charBuffer.setLength(0);
	}
   
	
}
