/*
 * Parses a peer's XML reply with SAX, pulling out the version, result and error text and the set
 * of user names. A call to parse clears earlier state, and the SAX callbacks then fill the fields.
 * startElement clears the shared text buffer and reads the case flag on a users element,
 * characters appends text, and endElement stores the trimmed text by tag name. The getters are
 * meant to be read after parse returns.
 */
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

public class PeerResponseParser extends DefaultHandler {

    @Override
    public void characters(char[] buffer, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        charBuffer.append(buffer, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
        // Tag names match ignoring case, and text of an unrecognised tag is discarded; for a
        // repeated tag such as two result elements, the last value wins.
        String value = charBuffer.toString().trim();
        charBuffer.setLength(0);

        if (qName.equalsIgnoreCase("version")) {
            version = value;
        } else if (qName.equalsIgnoreCase("result")) {
            result = value;
        } else if (qName.equalsIgnoreCase("error")) {
            error = value;
        } else if (qName.equalsIgnoreCase("user")) {
            // With casesensitive false, a user "Alice" is stored as "alice", so "Alice" and
            // "ALICE" collapse into one entry.
            users.add(casesensitive ? value : value.toLowerCase());
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Rethrowing makes recoverable parse errors abort parse instead of being silently ignored.
        throw e;
    }

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    public boolean getSensitivity() {
        return casesensitive;
    }

    public HashSet<String> getUsers() {
        // Returns the set itself; a later parse replaces the field with a new set, so a set
        // obtained earlier keeps its contents.
        return users;
    }

    public String getVersion() {
        return version;
    }

    public void parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        reset();

        // Null or empty input throws IllegalArgumentException after the fields have already been
        // reset to empty values.
        if (xml != null && xml.length() != 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            StringReader reader = new StringReader(xml);
            InputSource source = new InputSource(reader);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, this);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void reset() {
        version = "";
        result = "";
        error = "";
        casesensitive = false;
        users = new HashSet<String>();
    }

    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
        // Check for casesensitive attribute
        if (qName.equalsIgnoreCase("users")) {
            // A missing attribute makes parseBoolean return false, so names are lowercased by
            // default; the flag only affects user elements that end after this users element
            // starts.
            casesensitive = Boolean.parseBoolean(attrs.getValue("casesensitive"));
        }

        // Reset the char buffer at the start of every element
        charBuffer.setLength(0);
    }


    private boolean casesensitive;

    private StringBuffer charBuffer = new StringBuffer();

    private String error, result, version;


    private HashSet<String> users;
}
