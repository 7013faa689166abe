/*
 * Sends an SMS by building an XML notification request from configuration values, posting it
 * form-encoded to one of two configured URLs, and reading the XML reply through a SAX handler. The
 * nested handler collects a code and text for the request, the notification and the subscriber,
 * and a send counts as successful only when all three codes are "0". A non-200 HTTP status or any
 * caught exception calls switchURL, so the next send goes to the other endpoint when url2 is set.
 * The handler instance and the current URL choice are fields of the transport, shared by every
 * send.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;
import com.dalrevel.utility.xml.XmlEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MBloxTransport extends AbstractPINsafeTransport {
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(MBloxTransport.class);

  // parser and content handler for the Mblox result messages
  private static class ResultParser extends DefaultHandler {
    /**
     * Collects element text since the last start or end tag, because SAX may deliver one element's
     * text over several characters calls.
     */
    private StringBuffer charBuffer = new StringBuffer();

    private String requestResultCode;

    private String requestResultText;

    private String notificationResultCode;

    private String notificationResultText;

    private String subscriberResultCode;

    private String subscriberResultText;

    private String retry;

    public ResultParser() {
      super();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      charBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // The buffer is cleared at every tag, so a parent element that ends after its children sees
      // only text after its last child; only leaf elements give useful values. Names are matched
      // case-insensitively on qName, and unrecognised elements are ignored.
      String value = charBuffer.toString().trim();
      charBuffer.setLength(0);

      if (qName.equalsIgnoreCase("RequestResultCode")) {
        requestResultCode = value;
      } else if (qName.equalsIgnoreCase("RequestResultText")) {
        requestResultText = value;
      } else if (qName.equalsIgnoreCase("NotificationResultCode")) {
        notificationResultCode = value;
      } else if (qName.equalsIgnoreCase("NotificationResultText")) {
        notificationResultText = value;
      } else if (qName.equalsIgnoreCase("SubscriberResultCode")) {
        subscriberResultCode = value;
      } else if (qName.equalsIgnoreCase("SubscriberResultText")) {
        subscriberResultText = value;
      } else if (qName.equalsIgnoreCase("Retry")) {
        retry = value;
      }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
      // Rethrowing makes recoverable parse errors abort the parse instead of being silently
      // ignored as the DefaultHandler default does.
      throw e;
    }

    public String getNotificationResultCode() {
      return notificationResultCode;
    }

    public String getNotificationResultText() {
      return notificationResultText;
    }

    public String getRequestResultCode() {
      return requestResultCode;
    }

    public String getRequestResultText() {
      return requestResultText;
    }

    public String getRetry() {
      return retry;
    }

    public String getSubscriberResultCode() {
      return subscriberResultCode;
    }

    public String getSubscriberResultText() {
      return subscriberResultText;
    }

    /**
     * Fields are reset to "" before anything else, so a previous reply never leaks into this one
     * and getters never return null after a parse. Null or empty input throws
     * IllegalArgumentException, which sendMessageText catches.
     */
    public void parse(String s) throws ParserConfigurationException, SAXException, IOException {
      reset();

      if (s == null || s.length() == 0) {
        throw new IllegalArgumentException();
      }

      SAXParserFactory factory = SAXParserFactory.newInstance();
      // the response comes from a remote server, so never resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      StringReader stringReader = new StringReader(s);
      InputSource inputSource = new InputSource(stringReader);
      SAXParser parser = factory.newSAXParser();
      parser.parse(inputSource, this);
    }

    private void reset() {
      requestResultCode = "";
      requestResultText = "";
      notificationResultCode = "";
      notificationResultText = "";
      subscriberResultCode = "";
      subscriberResultText = "";
      retry = "";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Clearing here discards whitespace and text that appear between tags.
      charBuffer.setLength(0);
    }
  }

  /**
   * Reused for every send; its fields hold only the result of the latest parse.
   */
  private ResultParser parser = new ResultParser();

  private static final String[] senderTypeOptions = {"Alpha", "Numeric", "Shortcode"};

  private ConfigurationChoice senderTypeChoice;

  private static final String REQUEST_VERSION = "3.4";

  /**
   * 1 selects url1 and any other value selects url2; changed only by switchURL after a failure.
   */
  private int urlNumber = 1;

  public MBloxTransport(String configGroupName) {
    super(configGroupName);

    // Add config properties
    configGroup.registerString("partnername", "");
    configGroup.registerEncrypted("partnerpassword");
    configGroup.registerString("profile", "");
    configGroup.registerString("url1", "");

    configGroup.registerString("url2", "");

    // The chosen value becomes the Type attribute of the SenderID element in each request.
    senderTypeChoice = configGroup.getChoice("sendertype");
    senderTypeChoice.registerOptions(senderTypeOptions);
    senderTypeChoice.setDefault("alpha");

    configGroup.registerString("sender", "PINsafe");

    super.registerConfig();
  }

  public String getName() {
    return "mblox";
  }

  @Override
  protected boolean sendMessageText(String number, String message, boolean alert) {
    boolean sent = false;

    try {
      Element root = new Element("NotificationRequest", new String[][] {{"Version", "3.4"}});

      Element requestHeader = new Element("NotificationHeader");
      requestHeader.addContent(new Element("PartnerName", XmlEncoder.encode(configGroup
          .getString("partnername"))));
      requestHeader.addContent(new Element("PartnerPassword", XmlEncoder.encode(configGroup
          .getEncrypted("partnerpassword"))));
      root.addContent(requestHeader);

      // Each request carries exactly one notification to one subscriber, so the batch ID and
      // sequence number are both fixed at 1.
      Element notificationList = new Element("NotificationList", new String[][] {{"BatchID", "1"}});
      Element notification = new Element("Notification", new String[][] {{"SequenceNumber", "1"},
          {"MessageType", "SMS"}});
      notification.addContent(new Element("Message", XmlEncoder.encode(message)));
      notification.addContent(new Element("Profile", XmlEncoder.encode(configGroup
          .getString("profile"))));

      Element senderID = new Element("SenderID", XmlEncoder.encode(configGroup.getString("sender")),
          new String[][] {{"Type", senderTypeChoice.getValue()}});
      notification.addContent(senderID);

      Element subscriber = new Element("Subscriber");
      subscriber.addContent(new Element("SubscriberNumber", XmlEncoder.encode(number)));
      notification.addContent(subscriber);

      notificationList.addContent(notification);
      root.addContent(notificationList);

      URL url;
      if (urlNumber == 1) {
        url = new URL(configGroup.getString("url1"));
      } else {
        url = new URL(configGroup.getString("url2"));
      }

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");

      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Encoding", "ISO-8859-1");
      // 60,000 ms each for opening the connection and for waiting on the reply.
      connection.setConnectTimeout(1000 * 60);   // 1min
      connection.setReadTimeout(1000 * 60);   // 1min

      DataOutputStream out = new DataOutputStream(connection.getOutputStream());
      // The XML is URL-encoded as ISO-8859-1 and sent as the form field XMLDATA; writeBytes keeps
      // only the low byte of each char, which is enough because URLEncoder output is plain ASCII.
      out.writeBytes("XMLDATA=" + URLEncoder.encode(root.toXML(), "ISO-8859-1"));
      out.flush();
      out.close();

      int responseCode = connection.getResponseCode();
      // For any status other than 200, the status and message are logged and the URL is switched;
      // sent stays false.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        LOGGER.warn("LOG_MBLOX_FAIL", String.valueOf(responseCode), connection.getResponseMessage());
        switchURL();
      } else {
        StringBuffer responseBuffer = new StringBuffer();

        // Lines are joined without separators because readLine drops line breaks; the reader uses
        // the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
          responseBuffer.append(line);
        }
        in.close();

        parser.parse(responseBuffer.toString());

        // Codes are checked in order: request, then notification, then subscriber, and only the
        // first non-"0" code is logged. For example, request "0", notification "0", subscriber "5"
        // logs 5 with the subscriber text and returns false. An element absent from the reply
        // stays "", which also counts as failure.
        if (!parser.getRequestResultCode().equals("0")) {
          LOGGER.warn("LOG_MBLOX_FAIL", parser.getRequestResultCode(), parser.getRequestResultText());
        } else if (!parser.getNotificationResultCode().equals("0")) {
          LOGGER.warn("LOG_MBLOX_FAIL", parser.getNotificationResultCode(), parser
              .getNotificationResultText());
        } else if (!parser.getSubscriberResultCode().equals("0")) {
          LOGGER.warn("LOG_MBLOX_FAIL", parser.getSubscriberResultCode(), parser
              .getSubscriberResultText());
        } else {
          sent = true;
        }
      }
    } catch (IOException | ParserConfigurationException | SAXException | IllegalArgumentException e) {
      switchURL();
      LOGGER.warn("LOG_MBLOX_FAIL", "N/A", e);
    }

    return (sent);
  }

  /**
   * Moves to url2 only when currently on url1 and url2 is non-empty; otherwise returns to url1.
   * With url2 empty every send stays on url1, and with both set, each failure alternates 1, 2, 1.
   */
  private void switchURL() {
    if ((urlNumber == 1) && configGroup.getString("url2").length() > 0) {
      urlNumber = 2;
    } else {
      urlNumber = 1;
    }
  }
}
