/*
 * Turns one agent request, given as an XML string, into separate values that callers read through
 * the getters. parse clears the fields and builds a SAX parser that does not load external
 * entities or DTDs. It then passes this object as the handler. startElement and characters gather
 * each element's text in textBuffer, and endElement stores the trimmed text in the field chosen by
 * the element name. Each parse call replaces the previous request's values, so the getters should
 * be read after parse returns.
 */
package com.dalrevel.pinsafe.server.agent;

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

public class AgentRequestParser extends DefaultHandler {
    
    /**
     * getDevicePlatformAndPushId places this between deviceOS and pushId, so "Android" and "t1"
     * give "Android - t1".
     */
    public final static String DEVICE_OS_PUSH_ID_SEPARATOR = " - ";
    // Live request attributes
    private String action;
    private String attribute;
    private String claimEndpoint;
    private String id;
    private String newotc;
    private String newpassword;
    private String otc;
    private String combined;
    private String otp1;
    private String otp2;
    private String ocraChallenge;
    private String ocraResponse;
    private String password;
    private String provisionCode;
    private String pushId;
    private String deviceOS;
    private String requestID;
    private String resetCode;
    /**
     * Defaults to true here and in reset, so a request without a ResetPassword element keeps true.
     */
    private boolean resetPassword = true;
    private String secret;
    private String sessionContext;
    private String source;
    
    /**
     * Holds the text of the element being read; SAX may deliver one element's text over several
     * characters calls, so chunks are appended and read only at endElement.
     */
    private final StringBuffer textBuffer = new StringBuffer();
    /**
     * Created by reset, so it is null until the first parse; keys come from Name elements and
     * values from the Data elements that follow them.
     */
    private Hashtable<String, String> thirdPartyData;
    private String thirdPartyName;
    private String username;
    private String version;
    private String userAttributeName;
    private String userAttributeValue;
    private String product;
    
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        textBuffer.append(ch, start, length);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Trimming keeps indentation and surrounding whitespace out of the fields, and the result
        // is never null, at worst an empty string. Clearing the buffer stops this text from being
        // added to a parent element's value.
        String data = this.textBuffer.toString().trim();
        this.textBuffer.setLength(0);
        // Names match case-insensitively and wherever the element is nested, so <version> and a
        // nested <Version> both set version; a repeated element overwrites the earlier value.
        if (qName.equalsIgnoreCase("Version")) {
            version = data;
        } else if (qName.equalsIgnoreCase("Secret")) {
            secret = data;
        } else if (qName.equalsIgnoreCase("RequestID")) {
            requestID = data;
        } else if (qName.equalsIgnoreCase("Source")) {
            source = data;
        } else if (qName.equalsIgnoreCase("Action")) {
            // Lowercased, so "Login" and "LOGIN" both become "login".
            action = data.toLowerCase();
        } else if (qName.equalsIgnoreCase("Username")) {
            username = data;
        } else if (qName.equalsIgnoreCase("Attribute")) {
            attribute = data;
        } else if (qName.equalsIgnoreCase("Id")) {
            id = data;
        } else if (qName.equalsIgnoreCase("Password")) {
            password = data;
        } else if (qName.equalsIgnoreCase("NewPassword")) {
            newpassword = data;
        } else if (qName.equalsIgnoreCase("OTC")) {
            otc = data;
        } else if (qName.equalsIgnoreCase("Combined")) {
            combined = data;
        } else if (qName.equalsIgnoreCase("NewOTC")) {
            newotc = data;
        } else if (qName.equalsIgnoreCase("ProvisionCode")) {
            provisionCode = data;
        } else if (qName.equalsIgnoreCase("PushId")) {
            pushId = data;
        } else if (qName.equalsIgnoreCase("DeviceOS")) {
            deviceOS = data;
        } else if (qName.equalsIgnoreCase("ResetCode")) {
            resetCode = data;
        } else if (qName.equalsIgnoreCase("ResetPassword")) {
            // parseBoolean gives true only for "true" in any letter case; "yes", "1" or an empty
            // element all give false.
            resetPassword = Boolean.parseBoolean(data);
        } else if (qName.equalsIgnoreCase("AttributeName")) {
            userAttributeName = data;
        } else if (qName.equalsIgnoreCase("AttributeValue")) {
            userAttributeValue = data;
        } else if (qName.equalsIgnoreCase("SessionContext")) {
            sessionContext = data;
        } else if (qName.equalsIgnoreCase("OTP1")) {
            otp1 = data;
        } else if (qName.equalsIgnoreCase("OTP2")) {
            otp2 = data;
        } else if (qName.equalsIgnoreCase("OcraChallenge")) {
            ocraChallenge = data;
        } else if (qName.equalsIgnoreCase("OcraResponse")) {
            ocraResponse = data;
        } else if (qName.equalsIgnoreCase("ClaimEndpoint")) {
            claimEndpoint = data;
        } else if (qName.equalsIgnoreCase("Name")) {
            thirdPartyName = data;
        } else if (qName.equalsIgnoreCase("Data")) {
            // Pairs each Data value with the most recent Name, e.g. <Name>a</Name><Data>1</Data>
            // stores a=1. A Data before any Name uses the empty key left by reset, and a later
            // Data under the same Name replaces the value.
            thirdPartyData.put(thirdPartyName, data);
        } else if (qName.equalsIgnoreCase("product")) {
            product = data;
        }
    }
    
    @Override
    public void error(SAXParseException e) throws SAXException {
        // DefaultHandler ignores recoverable errors by default; rethrowing makes parse fail
        // instead of returning partly filled fields.
        throw e;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Drops text gathered before a child opens, so a parent's leading text is not stored with
        // the child's value.
        textBuffer.setLength(0);
    }
    
    public String getAction() {
        return action;
    }
    
    public String getAttribute() {
        return attribute;
    }
    
    public String getClaimEndpoint() {
        return claimEndpoint;
    }
    
    public String getId() {
        return id;
    }
    
    public String getNewOTC() {
        return newotc;
    }
    
    public String getNewPassword() {
        return newpassword;
    }
    
    public String getOcraChallenge() {
        return ocraChallenge;
    }
    
    public String getOcraResponse() {
        return ocraResponse;
    }
    
    public String getOTC() {
        return otc;
    }
    
    public String getOTP1() {
        return otp1;
    }
    
    public String getOTP2() {
        return otp2;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getCombined() {
        return combined;
    }
    
    public String getProvisionCode() {
        return provisionCode;
    }
    
    /**
     * Returns the concatenation of device platform and push token id.
     */
    public String getDevicePlatformAndPushId() {
        // Needs both values, so if either element was absent the result is null even when the
        // other was sent.
        if (deviceOS != null && pushId != null) {
            return deviceOS + DEVICE_OS_PUSH_ID_SEPARATOR + pushId;
        }
        
        // This return value means there is no PUSH channel data present.
        return null;
    }
    
    public String getRequestID() {
        return requestID;
    }
    
    public String getResetCode() {
        return resetCode;
    }
    
    public boolean getResetPassword() {
        return resetPassword;
    }
    
    public String getSecret() {
        return secret;
    }
    
    public String getSessionContext() {
        return sessionContext;
    }
    
    public String getSource() {
        return source;
    }
    
    public Hashtable<String, String> getThirdPartyData() {
        return thirdPartyData;
    }
    
    public String getUserAttributeName() {
        return userAttributeName;
    }
    
    public String getUserAttributeValue() {
        return userAttributeValue;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getVersion() {
        return version;
    }
    
    public String getProduct() {
        return product;
    }
    
    /**
     * Parses the supplied XML into its component fields.
     */
    public void parse(String xml) throws ParserConfigurationException,
            SAXException, IOException {
        // Runs before the argument check, so a rejected null or empty input still clears the
        // previous request's values.
        reset();
        if (xml == null || xml.length() == 0) {
            throw new IllegalArgumentException();
        }
        SAXParserFactory sAXParserFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs
        sAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name applies to Xerces-based parsers. If the chosen factory does not
        // recognise a feature, setFeature throws and nothing is parsed.
        sAXParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        StringReader stringReader = new StringReader(xml);
        InputSource inputSource = new InputSource(stringReader);
        SAXParser saxParser = sAXParserFactory.newSAXParser();
        // Passing this as the handler sends every callback to the methods above; parse returns
        // only after the whole document has been read.
        saxParser.parse(inputSource, this);
    }
    
    // Reset the variables
    private void reset() {
        version = "";
        secret = "";
        requestID = "";
        source = "";
        action = "";
        username = "";
        id = "";
        password = "";
        newpassword = "";
        otc = "";
        otp1 = "";
        otp2 = "";
        ocraChallenge = "";
        ocraResponse = "";
        sessionContext = "";
        newotc = "";
        provisionCode = "";
        resetCode = "";
        resetPassword = true;
        thirdPartyName = "";
        // A new table for each parse, so entries from an earlier request do not carry over.
        thirdPartyData = new Hashtable<String, String>();
        userAttributeName = "";
        combined = "";
    }
}
