/*
 * Sends SMS messages through a SOAP gateway over HTTP or HTTPS. sendMessageText gets an empty
 * envelope from createSoapEnvelope, fills its Body with a SendDirectRequest through createMessage,
 * posts the serialised document with submitSendRequest and turns the parsed reply into a boolean
 * with getResult. The account, alert and publisher UUIDs, the password and the request URL are
 * instance fields set by reloadConfiguration. The constructor runs reloadConfiguration once, and
 * the configuration group calls it again after a change. The message counter and the
 * client-certificate SSL context are static, so every instance shares them, and a keystore loaded
 * through one instance is used by all.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class will send alerts to the SMS gateway AlertsOnline.Net.
 */
public class AlertsOnlineTransport extends AbstractPINsafeTransport implements ConfigurationListener
{
  private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String ALERTS_ONLINE_NAMESPACE = "https://submit.AlertsOnline.NET/V3.0";
  private static final String CHANNEL_TYPE = "SMS";
  private static final String ALERT_TITLE = "PINsafe Alert";
  private static final String STRING_TITLE = "PINsafe Security String";
  private static final String SOAP_ACTION = "SendDirect";
  /**
   * The full action URI goes in the SOAPAction header, while the bare action name is added to the
   * request URL as a query parameter; for example, a configured URL U is posted to as
   * U?op=SendDirect.
   */
  private static final String SOAP_ACTION_FULL = ALERTS_ONLINE_NAMESPACE + "/" + SOAP_ACTION;
  private static final String SOAP_ACTION_PARAM = "?op=" + SOAP_ACTION;
  private static PINsafeLogger LOGGER= PINsafeLogger.getLogger(AlertsOnlineTransport.class);
  /**
   * Shared by all instances, and read and incremented only under the class lock in getUniqueID, so
   * concurrent sends get distinct suffixes.
   */
  private static long messageCount = 0;
  /**
   * Shared client-certificate TLS context; when it is null, connections use the platform's default
   * socket factory. It is replaced only when a non-empty keystore is configured, so clearing the
   * keystore setting keeps the previous context.
   */
  private static SSLContext sslContext;
  /**
   * Stays null until configured; sendMessageText refuses to send while this field, alertID or
   * publisherID is null.
   */
  private UUID accountID;
  private UUID alertID;
  private UUID publisherID;
  private String password;
  private String requestUrl;
  
  /**
   * This function loads the client keystore used for the HTTPS connection.
   * @param keystoreName The name of the PKCS12 keystore to load.
   * @param keystorePassword The password to apply to the keystore.
   */
  private static SSLContext initialiseCertificates(String keystoreName, String keystorePassword)
  {
    // Returns null after logging any key store or I/O failure instead of throwing, so a bad
    // keystore leaves connections on the default socket factory.
    SSLContext ctx = null;
    
    try {
      char[] passphrase = keystorePassword.toCharArray();
      ctx = SSLContext.getInstance( "TLS" );
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      KeyStore ks = KeyStore.getInstance("PKCS12");
      // The keystore name is appended directly to the certificates path, with no separator added
      // between them.
      String certPath = com.dalrevel.pinsafe.server.config.PathStore.getInstance().get(PathStore.Paths.CertificatesPath);
      FileInputStream keystoreStream = new FileInputStream(certPath + keystoreName);
      
      // The stream is closed in finally even when loading fails, for example on a wrong password.
      try {
        ks.load(keystoreStream, passphrase);
      }
      finally {
        keystoreStream.close();
      }
      
      // The same passphrase unlocks both the store and the private keys inside it.
      kmf.init(ks, passphrase);
      // Only key managers are supplied; the null trust managers and null random source make the
      // context use the platform defaults for server verification and randomness.
      ctx.init(kmf.getKeyManagers(), null, null);
    }
    catch( GeneralSecurityException x ) {
      LOGGER.error("ERR_AOL_INVALID_KEYSTORE", x);
      ctx = null;
    }
    catch( IOException x ) {
      LOGGER.error("ERR_AOL_INVALID_KEYSTORE", x);
      ctx = null;
    }
    
    return ctx;
  }
  
  /**
   * Constructor
   */
  public AlertsOnlineTransport(String identifier)
  {
    super(identifier);
    // The listener is added and reloadConfiguration is called directly, so the fields hold
    // configured values from the start and follow later changes.
    registerConfig();
    configGroup.registerString("accountid", "");
    configGroup.registerString("publisherid", "");
    configGroup.registerEncrypted("password");
    configGroup.registerString("alertid", "");
    configGroup.registerString("requesturl", "");
    configGroup.registerString("keystore", "");
    configGroup.registerEncrypted("kspassword");
    configGroup.addListener(this);
    // Null lists mean no errors or info messages are collected for this first load.
    reloadConfiguration(configGroup, null, null);
  }

  /**
   * Creates a message body which can be submitted to the SMS gateway.
   * @param body The top level template for the message XML.
   * @param destination The destination to submit the message to.
   * @param message The message body to send.
   * @param isAlert True if the message is an alert
   *                false if it is a security string.
   */
  protected String createMessage(Element body, String destination, String message, boolean isAlert)
  {
    // Builds the request inside the given SOAP Body, with every element in the gateway namespace,
    // and returns the generated unique ID so the caller can tie it to later log entries. It needs
    // accountID, alertID and publisherID to be non-null, which sendMessageText checks first.
    Document doc = body.getOwnerDocument();
    Element request = doc.createElementNS(ALERTS_ONLINE_NAMESPACE, "SendDirectRequest");
    body.appendChild(request);

    String messageID = getUniqueID(isAlert);
    request.setAttribute("UniqueID", messageID);
    request.setAttribute("AccountID", accountID.toString());
    request.setAttribute("AlertID", alertID.toString());

    Element pubAuth = doc.createElementNS(ALERTS_ONLINE_NAMESPACE, "PublisherAuthentication");
    request.appendChild(pubAuth);
    pubAuth.setAttribute("PublisherID", publisherID.toString());
    pubAuth.setAttribute("Password", password);

    Element recipList = doc.createElementNS(ALERTS_ONLINE_NAMESPACE, "Recipients");
    request.appendChild(recipList);
    Element recipient = doc.createElementNS(ALERTS_ONLINE_NAMESPACE, "Recipient");
    recipList.appendChild(recipient);
    recipient.setAttribute("Address", destination);

    Element messageElem = doc.createElementNS(ALERTS_ONLINE_NAMESPACE, "Message");
    request.appendChild(messageElem);
    messageElem.setAttribute("Title", isAlert ? ALERT_TITLE : STRING_TITLE);
    messageElem.setAttribute("ChannelType", CHANNEL_TYPE);
    // The text goes in a CDATA section, so characters such as < and & in the message need no
    // entity escaping.
    CDATASection cMessage = doc.createCDATASection(message);
    messageElem.appendChild(cMessage);

    return messageID;
  }
  
  /**
   * This function creates a template SOAP envelope which can be used to contain
   * a message which can be subsequently delivered to the SMS gateway.
   */
  protected Element createSoapEnvelope()
  {
    // Returns the Body element rather than the document; callers reach the document through
    // getOwnerDocument. It returns null, after a fatal log, if no document builder can be
    // configured.
    try {
      DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuild = docFact.newDocumentBuilder();
      Document doc = docBuild.newDocument();

      Element envelope = doc.createElementNS(SOAP_NAMESPACE, "Envelope");
      doc.appendChild(envelope);

      Element body = doc.createElementNS(SOAP_NAMESPACE, "Body");
      envelope.appendChild(body);

      return body;
    }
    catch (ParserConfigurationException e) {
      LOGGER.fatal("ERR_XML_NOT_IMPLEMENTED");
      return null;
    }
  }
  
  /**
   * This function returns the name of the transport.
   */
  @Override
  public String getName()
  {
    return "AlertsOnline";
  }
  
  /**
   * Extracts the result from the SOAP response.
   * @param messageID The unique ID of the message that was sent.
   * @param response The document containing the SOAP response.
   */
  private boolean getResult(String messageID, Document response)
      throws DOMException
  {
    // Returns true only when the Body holds a SendDirectResponse whose Outcome attribute parses as
    // true, that is the text "true" in any letter case. Every other reply is logged through one of
    // the branches below, and the method returns false.
    boolean result = false;
    NodeList nodes = response.getDocumentElement().getElementsByTagNameNS(SOAP_NAMESPACE, "Body");
    
    if( nodes.getLength() == 0 ) {
      // Couldn't parse the message
      LOGGER.error("LOG_AOL_NO_BODY", messageID);
      return false;
    }
    else {
      // Only the first Body element is examined.
      Element body = (Element)nodes.item(0);
      nodes = body.getElementsByTagNameNS(ALERTS_ONLINE_NAMESPACE, "SendDirectResponse");
      
      boolean soapError = false;
      boolean responseError = false;
      
      // responseError marks a Body holding neither a response nor a Fault; soapError marks a
      // Fault, and the Fault element then replaces body for the fault-code lookup.
      if( nodes.getLength() == 0 ) {
        // No response element, so look for a SOAP fault instead.
        nodes = body.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault");
        
        if( nodes.getLength() > 0 ) {
          soapError = true;
          body = (Element)nodes.item(0);
        }
        else {
          responseError = true;
        }
      }
      else {
        body = (Element)nodes.item(0);
        // A missing Outcome attribute gives an empty string, which parseBoolean reads as false.
        String outcome = body.getAttribute("Outcome");
        result = Boolean.parseBoolean(outcome);
      }
      
      if( result ) {
        // The gateway's OrderIdentifier is logged next to the local message ID, linking the two.
        String orderID = body.getAttribute("OrderIdentifier");
        LOGGER.info("LOG_AOL_ORDER_ID", messageID, orderID);
      }
      else if( responseError ) {
        LOGGER.error("LOG_AOL_NO_BODY", messageID);
      }
      else if( soapError ) {
        // faultcode and faultstring are looked up by plain tag name, with no namespace, and each
        // defaults to an empty string when absent.
        nodes = body.getElementsByTagName("faultcode");

        String faultcode = "";
        if( nodes != null && nodes.getLength() > 0 )
          faultcode = Utility.getTextContent(nodes.item(0));

        String faultDetail = "";
        nodes = body.getElementsByTagName("faultstring");
        if( nodes != null && nodes.getLength() > 0 )
          faultDetail = Utility.getTextContent(nodes.item(0));

        LOGGER.error("LOG_AOL_SOAP_ERROR", messageID, faultcode, faultDetail);
      }
      else {
        // Reached when a SendDirectResponse was found but its Outcome was not true. Each Error
        // child of the first Errors element is logged with its ID, Message and Details attributes.
        NodeList errors = body.getElementsByTagName("Errors");
        
        if( errors == null || errors.getLength() == 0 ) {
          LOGGER.warn("LOG_AOL_FAILED_NO_ERRORS", messageID);
        }
        else {
          errors = ((Element)errors.item(0)).getElementsByTagName("Error");
          
          for( int idx = 0; idx < errors.getLength(); idx++ ) {
            Element error = (Element)errors.item(idx);
            LOGGER.error("LOG_AOL_ERROR", messageID,
                               error.getAttribute("ID"),
                               error.getAttribute("Message"),
                               error.getAttribute("Details"));
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * Constructs a unique ID to send with the message.
   */
  private String getUniqueID(boolean isAlert)
  {
    // Joins the current time, the message kind and the shared counter; for example, the fifth
    // message, a security string, gives "<timestamp> - Security String 5".
    StringBuffer messageID = new StringBuffer();
    Date date = new Date();
    // A new formatter is made on each call, since SimpleDateFormat instances are not meant to be
    // shared between threads.
    SimpleDateFormat dFmt = new SimpleDateFormat("yyyyMMdd-hhmmss");
    messageID.append(dFmt.format(date));
    
    if( isAlert ) {
      messageID.append(" - Alert ");
    }
    else {
      messageID.append(" - Security String ");
    }
    
    // The class lock makes the increment and the read one step across all instances. At
    // Long.MAX_VALUE the counter goes back to 1 instead of overflowing to a negative value.
    synchronized( AlertsOnlineTransport.class ) {
      if( messageCount < Long.MAX_VALUE )
        messageCount++;
      else // Reset the message counter
        messageCount = 1;

      messageID.append(messageCount);
    }
    
    return messageID.toString();
  }

  /**
   * This function is called to reload the transport configuration.
   */
  @Override
  public void reloadConfiguration( ConfigurationGroup group
                                 , List<String> errors
                                 , List<String> infoMessages )
  {
    // Each UUID setting is handled the same way: an empty or missing value clears the field, and a
    // valid string replaces it. An unparseable string is logged and overwritten in the group with
    // the previous value, or an empty string, and the field is left unchanged. For example, with
    // an account ID already set, a new value "abc" keeps the old UUID and writes it back.
    String newID = group.getString("accountid");
    
    try {
      if( (newID != null) && !"".equals(newID) ) {
        accountID = UUID.fromString(newID);
      }
      else {
        accountID = null;
      }
    }
    catch( IllegalArgumentException e ) {
      LOGGER.error("ERR_AOL_INVALID_ACCOUNT_ID", newID);
      group.setString("accountid", (accountID == null ? "" : accountID.toString()));
    }
    
    newID = group.getString("alertid");
    
    try {
      if( (newID != null) && !"".equals(newID) ) {
        alertID = UUID.fromString(newID);
      }
      else {
        alertID = null;
      }
    }
    catch( IllegalArgumentException e ) {
      LOGGER.error("ERR_AOL_INVALID_ALERT_ID", newID);
      group.setString("alertid", (alertID == null ? "" : alertID.toString()));
    }
    
    newID = group.getString("publisherid");
    
    try {
      if( (newID != null) && !"".equals(newID) ) {
        publisherID = UUID.fromString(newID);
      }
      else {
        publisherID = null;
      }
    }
    catch( IllegalArgumentException e ) {
      LOGGER.error("ERR_AOL_INVALID_PUBLISHER_ID", newID);
      group.setString("publisherid", (publisherID == null ? "" : publisherID.toString()));
    }
    
    // The password and URL are taken as stored, without validation.
    password = group.getEncrypted("password");
    requestUrl = group.getString("requesturl");
    String keystore = group.getString("keystore");
    String ksPassword = group.getEncrypted("kspassword");
    
    // An empty keystore setting leaves the shared sslContext as it was; a failed load sets it to
    // null.
    if( (keystore != null) && !"".equals(keystore) ) {
      sslContext = initialiseCertificates(keystore, ksPassword);
    }
  }
  
  @Override
  protected boolean sendMessageText( String destination, String text
                                   , boolean alert )
  {
    // Unless all three IDs are set, no request is built and the method returns false.
    if( accountID == null || alertID == null || publisherID == null )
      return false;

    Element soapBody = createSoapEnvelope();
    String messageID = createMessage(soapBody, destination, text, alert);

    // Logged before submission, so the ID is recorded even if the request then fails.
    LOGGER.info("LOG_AOL_MESSAGE_SENT", messageID);
    
    try {
      Document response = submitSendRequest( soapBody.getOwnerDocument(),
                                             requestUrl);

      // No parseable response was received.
      if( response == null )
        return false;

      // Gets the same ID that createMessage put in the request, so log lines from the send and
      // from the result match.
      return getResult(messageID, response);
    }
    catch( IOException x ) {
      // Network failures and unexpected response structure are logged and reported as false
      // instead of propagating.
      LOGGER.error("LOG_AOL_ERROR", x);
    }
    catch( DOMException x ) {
      LOGGER.error("LOG_AOL_ERROR", x);
    }
    
    return false;
  }
  
  /**
   * This function submits an XML SOAP send request to the SMS gateway.
   * @param request Contains an XML SOAP request document to submit.
   * @param requestUrl The URL of the SMS gateway to submit it to.
   */
  protected Document submitSendRequest(Document request, String requestUrl)
      throws IOException
  {
    // Returns the parsed reply, or null when serialising the request or parsing the reply fails.
    // I/O errors propagate to the caller, and the connection is disconnected in finally in every
    // case.
    URL url = new URL(requestUrl + SOAP_ACTION_PARAM);
    HttpURLConnection connect = (HttpURLConnection)url.openConnection();
    
    // The client-certificate context applies only to HTTPS URLs, and only when one has been
    // loaded.
    if( connect instanceof HttpsURLConnection && sslContext != null ) {
      ((HttpsURLConnection)connect).setSSLSocketFactory(sslContext.getSocketFactory());
    }
    
    connect.setDoOutput(true);
    connect.setDoInput(true);
    connect.setRequestMethod("POST");
    connect.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    // The header carries the full action URI that matches the SendDirect operation named in the
    // query string.
    connect.setRequestProperty("SOAPAction", SOAP_ACTION_FULL);
    // Convert the XML request into a string which can be written to the
    // output stream of the URL connection.
    Document response = null;
    String sResponse = "";
    
    try {
      Writer writer = new StringWriter();
      Result res = new StreamResult(writer);
      Source src = new DOMSource(request);
      // The request DOM is turned into a string first, so a transform failure happens before
      // anything is written to the connection.
      Transformer trans = TransformerFactory.newInstance().newTransformer();
      trans.transform(src, res);
      String sRequest = writer.toString();
      // Write the XML request document to the output stream.
      OutputStream strm = connect.getOutputStream();
      // Written as UTF-8 to match the charset in the Content-Type header; closing the writer also
      // closes the request stream.
      writer = new OutputStreamWriter(strm, "UTF-8");
      writer.write(sRequest);
      writer.flush();
      writer.close();
      // Read the response from the input stream.
      int code = connect.getResponseCode();
      InputStream istrm = (code >= 400 && connect.getErrorStream() != null) ? connect.getErrorStream() : connect.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(istrm, "UTF-8"));
      StringBuilder buf = new StringBuilder();
      final int bSize = 1024;
      char[] cbuf = new char[bSize];
      int bRead;
      // Reads 1024-character chunks until the end of the stream, keeping the whole reply so it can
      // be logged as it came if parsing fails.
      while( (bRead = reader.read(cbuf)) > 0 ) {
        buf.append(cbuf, 0, bRead);
      }
      sResponse = buf.toString();
      reader.close();
      // Convert the response into a parseable document.
      DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for the getElementsByTagNameNS lookups in getResult; without
      // it they would find nothing.
      docFact.setNamespaceAware(true);
      // Reject DOCTYPE declarations to prevent external entity resolution.
      docFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuild = docFact.newDocumentBuilder();
      StringReader sReader = new StringReader(sResponse);
      
      try {
        InputSource srce = new InputSource(sReader);
        response = docBuild.parse(srce);
      }
      finally {
        sReader.close();
      }
    }
    catch( SAXException e ) {
      // sResponse holds the raw reply at this point, so the log shows the text that could not be
      // parsed.
      LOGGER.error("LOG_AOL_INVALID_RESPONSE", sResponse);
    }
    catch( ParserConfigurationException e ) {
      LOGGER.error("ERR_XML_NOT_IMPLEMENTED", e);
    }
    catch( TransformerConfigurationException e ) {
      LOGGER.error("ERR_XML_NOT_IMPLEMENTED", e);
    }
    catch( TransformerFactoryConfigurationError e ) {
      LOGGER.error("ERR_XML_NOT_IMPLEMENTED", e);
    }
    catch( TransformerException e ) {
      LOGGER.error("ERR_XML_NOT_IMPLEMENTED", e);
    }
    finally {
      connect.disconnect();
    }
    
    return response;
  }
}
