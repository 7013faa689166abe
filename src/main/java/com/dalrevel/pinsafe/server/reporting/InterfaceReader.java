package com.dalrevel.pinsafe.server.reporting;

import java.io.BufferedReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that takes the trimmed text of the company-url and version elements. If either
 * appears more than once, the last assignment wins.
 */
public class InterfaceReader extends DefaultHandler {

	private StringBuilder buffer = new StringBuilder();

	private String currentElement;

	private String pinsafeVersion = null;
	private String swivelUrl = null;

	/**
	 * Parses the interface XML and reads the company URL and version.
	 * 
	 * @param brReader The input xml file
	 * 
	 * @return <code>true</code> - Successful Parsing<br/>
	 *         <code>false</code> - Unsuccessful Parsing
	 */
	public boolean parse(final BufferedReader brReader) {
		// A null reader returns false without parsing.
		boolean success = false;

		if (brReader != null) {
			success = true;
		    SAXParserFactory factory = SAXParserFactory.newInstance();
			
		    try {
		    	// do not resolve external entities or DTDs
		    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    	SAXParser saxParser = factory.newSAXParser();
		    	// The parser calls back into this handler. Fields set before a later parse error
		    	// keep their values even though false is returned.
		    	saxParser.parse(new InputSource(brReader), this);
		    } catch (ParserConfigurationException pce) {
		    	success = false;
		    } catch (SAXException se) {
		    	success = false;
		    } catch (IOException ie) {
		    	success = false;
		    }
		}
		
		return success;
	}
	
	/**
	 * Returns the PINsafe Version String.
	 * 
	 * @return pinsafeVersion - The PINsafe Version String
	 */
	public String getPinsafeVersion() {
		return pinsafeVersion;
	}
	
	/**
	 * Returns the company URL String.
	 * 
	 * @return swivelUrl - The company URL String
	 */
	public String getSwivelUrl() {
		return swivelUrl;
	}
	
	/**
	 * End Element method.
	 * 
	 * @param namespaceURI The Namespace Identifier
	 * @param sName The Name
	 * @param qName The Qualified name of the XML Element Node
	 * 
	 * @throws SAXException - SAX Exception
	 */
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {

		// This tests the last opened element, not qName. The buffer resets only at start tags, so
		// a closing parent tag after a matching element repeats the assignment with the text
		// gathered since that element started.
		if ("company-url".equals(currentElement)) {
			swivelUrl = buffer.toString().trim();
		} else if ("version".equals(currentElement)) {
			pinsafeVersion = buffer.toString().trim();
		}
		
	}

	/**
	 * Characters method.
	 * 
	 * @param ch The Character Buffer
	 * @param start The Start Position in the Character Buffer
	 * @param length The Number of Characters to use from the Character Buffer
	 * 
	 * @throws SAXException - SAX Exception
	 */
	public void characters(char[] ch, final int start, final int length) throws SAXException {
		// SAX may deliver one text node across several calls, so pieces are appended.
		buffer.append(ch, start, length);
	}
	
	/**
	 * Start Element method.
	 * 
	 * @param namespaceURI The Namespace Identifier
	 * @param sName The Name
	 * @param qName The Qualified name of the XML Element Node
	 * @param attrs The Element Attributes List
	 * 
	 * @throws SAXException - SAX Exception
	 */
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		currentElement = qName;
		// Clearing here keeps an element's text free of content read before it.
		buffer.setLength(0);
	}
}
