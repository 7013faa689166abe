/*
 * Reads an agent response, given as an XML string, into fields in the same way as
 * AgentRequestParser. parse resets the fields, blocks external entities and DTDs, and feeds the
 * document to this handler. Each Warning element is added to a list, and the Channel text becomes
 * an AuthenticationChannel value. The getters report the latest parse.
 */
package com.dalrevel.pinsafe.server.agent;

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

public final class AgentResponseParser extends DefaultHandler {

    private AuthenticationChannel channel;
    /**
     * Collects one element's text across several characters calls until endElement reads and
     * clears it.
     */
    private StringBuffer charBuffer = new StringBuffer();
    private String error;
    private String requestId;
    private String resetCode;
    private String result;
    private String securityStrings;
    private String stringIndex;
    private String sessionId;
    private String thirdPartyName;
    /**
     * Null until the first parse, because only reset creates it and the warnings list.
     */
    private Hashtable<String, String> thirdPartyReturn;
    private String version;
    private ArrayList<String> warnings;

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        charBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String data = charBuffer.toString().trim();
        charBuffer.setLength(0);
        if (qName.equalsIgnoreCase("Version")) {
            version = data;
        } else if (qName.equalsIgnoreCase("RequestID")) {
            requestId = data;
        } else if (qName.equalsIgnoreCase("Result")) {
            result = data;
        } else if (qName.equalsIgnoreCase("SessionID")) {
            sessionId = data;
        } else if (qName.equalsIgnoreCase("SecurityStrings")) {
            securityStrings = data;
        } else if (qName.equalsIgnoreCase("ResetCode")) {
            resetCode = data;
        } else if (qName.equalsIgnoreCase("Error")) {
            error = data;
        } else if (qName.equalsIgnoreCase("Warning")) {
            // Warnings are kept in document order, with duplicates, so two <Warning> elements give
            // a list of two.
            warnings.add(data);
        } else if (qName.equalsIgnoreCase("TransportIndex")) {
            stringIndex = data;
        } else if (qName.equalsIgnoreCase("Name")) {
            thirdPartyName = data;
        } else if (qName.equalsIgnoreCase("Data")) {
            // Stores each Data value under the most recent Name; a Data before any Name uses the
            // empty key set by reset.
            thirdPartyReturn.put(thirdPartyName, data);
        } else if (qName.equalsIgnoreCase("Channel")) {
            // Empty text leaves the channel null. Other text is uppercased and matched by name, so
            // "token" gives TOKEN, while an unknown name makes valueOf throw
            // IllegalArgumentException out of parse.
            channel = data == null || "".equals(data) ? null :
                AuthenticationChannel.valueOf(data.toUpperCase());
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Rethrows recoverable parse errors so that malformed responses fail instead of being
        // silently skipped.
        throw e;
    }

    public AuthenticationChannel getChannel() {
        return channel;
    }

    public String getError() {
        return error;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResetCode() {
        return resetCode;
    }

    public String getResult() {
        return result;
    }

    public String getSecurityStrings() {
        return securityStrings;
    }

    public String getStringIndex() {
        return stringIndex;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Hashtable<String, String> getThirdPartyReturn() {
        return thirdPartyReturn;
    }

    public String getVersion() {
        return version;
    }

    public ArrayList<String> getWarnings() {
        return warnings;
    }

    /**
     * Parses the supplied XML into its component fields.
     */
    public void parse(String xml) throws ParserConfigurationException,
            SAXException, IOException {
        // Runs before the argument check, so even rejected input clears the previous response's
        // values.
        reset();
        if (xml == null || xml.length() == 0) {
            throw new IllegalArgumentException();
        }
        SAXParserFactory sAXParserFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs
        sAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sAXParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        StringReader stringReader = new StringReader(xml);
        InputSource inputSource = new InputSource(stringReader);
        SAXParser saxParser = sAXParserFactory.newSAXParser();
        saxParser.parse(inputSource, this);
    }

    // Reset the variables
    private void reset() {
        version = "";
        requestId = "";
        result = "";
        sessionId = "";
        securityStrings = "";
        resetCode = "";
        error = "";
        stringIndex = "";
        warnings = new ArrayList<String>();
        thirdPartyName = "";
        thirdPartyReturn = new Hashtable<String, String>();
        // Set back to null so that a response without a Channel element does not report the
        // previous channel.
        channel = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Drops any text collected before a child opens, keeping it out of the child's value.
        charBuffer.setLength(0);
    }
}
