/*
 * Sends a text message through an HTTP SMS gateway by posting a form that carries credentials, a
 * request id and an XML delivery document, then reading a status from the reply. The constructor
 * registers credentials and a url choice among four named endpoints, defaulting to Secure.
 * sendMessageText maps that choice to a fixed endpoint, makes the number start with +, and stamps
 * the message with a four-digit transaction id from a counter shared by all instances. It returns
 * true only when the REQUESTID of the URL-decoded reply ends in R0. Each failure is logged,
 * printed and turned into false.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WinTransport extends PinsafeTransport {

  /**
   * The swivel logger
   */
  private static final PINsafeLogger logger = PINsafeLogger
      .getLogger(WinTransport.class);

  // Global URLs
  private static final String standard = "http://gateway3.go2mobile.net:10030/gateway/v3/gateway.aspx";
  private static final String secure = "https://gateway3.go2mobile.net:14430/gateway/v3/gateway.aspx";
  private static final String dual = "http://bulk.wingateway.com:3003/gateway/v3/gateway.aspx";
  private static final String secureDual = "https://bulk.wingateway.com:3443/gateway/v3/gateway.aspx";

  /**
   * Shared by every instance and thread, and read and written only inside the class-level lock in
   * sendMessageText. Starting at 0 makes the first message's id 0001.
   */
  private static int transactionID = 0; // Global transaction ID
  private final static String typeID = "2"; // Global type ID
  /**
   * Option names offered for the url choice; sendMessageText matches them case-insensitively.
   */
  private static final String[] urlOptions = { "Standard", "Secure", "Dual",
      "DualSecure" };

  /**
   * Read again through getValue on every send, so a changed choice applies to the next message.
   */
  private ConfigurationChoice urlChoice;

  public WinTransport(String instance) {
    super(instance);
    logger.debugEntering();
    configGroup.registerString("usr", "");
    configGroup.registerSecret("pwd");
    urlChoice = configGroup.getChoice("url");
    urlChoice.registerOptions(urlOptions);
    urlChoice.setDefault("Secure");
    super.registerConfig();
    logger.debugLeaving();
  }

  /**
   * Returns the text between the first <name> and the first </name>, or an empty string if either
   * tag is absent, so <REQUESTID>abc_R0</REQUESTID> gives abc_R0. This is plain string search, so
   * attributes on the opening tag or nested elements of the same name are not handled. If the
   * closing tag comes first, substring throws and the empty default is returned.
   */
  private String extractElement(String sXML, String sElement) {
    String result = new String("");
    try {
      String tag1 = new String("<" + sElement + ">");
      String tag2 = new String("</" + sElement + ">");
      int nStart = sXML.indexOf(tag1);
      int nEnd = sXML.indexOf(tag2);
      if ((nStart != -1) && (nEnd != -1)) {
        result = sXML.substring(nStart + tag1.length(), nEnd);
      }
    } catch (Exception e) {
    }
    ;
    return result;
  }

  /**
   * Get plug in name
   * 
   * @return String
   */
  public String getName() {
    logger.debugEntering("WinTransport", null);
    String ret = "WinTransport";
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for message text
   * 
   * @param destination
   *          String
   * @param message
   *          String
   * @param firetrustmobileMessage
   *          Boolean
   * @return Boolean
   */
  protected boolean sendMessageText(final String destination,
      final String message, final boolean firetrustmobileMessage) {
    try {
      String sURL = urlChoice.getValue();
      String value;
      URL url;
      // Secure, Dual and DualSecure select their own endpoints. Standard and any unrecognised
      // value fall through to the standard one.
      if (sURL.equalsIgnoreCase("Secure")) {
        url = new URL(secure);
      } else if (sURL.equalsIgnoreCase("Dual")) {
        url = new URL(dual);
      } else if (sURL.equalsIgnoreCase("DualSecure")) {
        url = new URL(secureDual);
      } else {
        url = new URL(standard);
      }
      StringBuffer postData = new StringBuffer();

      // Each form value is URL-encoded as UTF-8 before it is appended. A null user or password
      // makes URLEncoder throw, which ends in the catch below.
      postData.append("User=");
      value = configGroup.getString("usr");
      postData.append(URLEncoder.encode(value, "UTF-8"));
      postData.append("&Password=");
      value = configGroup.getSecret("pwd");
      postData.append(URLEncoder.encode(value, "UTF-8"));

      String postID = "1234";
      postData.append("&RequestID=");
      postData.append(URLEncoder.encode(postID, "UTF-8"));

      // postXML := <?xml version="1.0" standalone="no"?>
      // !DOCTYPE WIN_DELIVERY_2_SMS SYSTEM "winbound_messages_v1.dtd">
      String postXML = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n";
      postXML += "<! DOCTYPE WIN_DELIVERY_2_SMS SYSTEM \"winbound_messages_v1.dtd\">\r\n";
      // WIN_XML gets the encoded prologue here. The encoded delivery document is appended right
      // after it further down with no separator, so the field's value is the prologue followed by
      // the document.
      postData.append("&WIN_XML=");
      postData.append(URLEncoder.encode(postXML, "UTF-8"));

      // postVal contains the XML document in the following format:
      // <WIN_DELIVERY_2_SMS>
      // <SMSMESSAGE>
      // <DESTINATION_ADDR> mobile number, starting with +
      // </DESTINATION_ADDR>
      // <TEXT> message text
      // </TEXT>
      // <TRANSACTIONID> transaction number starting at "0001"
      // </TRANSACTIONID>
      // <TYPEID> type of transaction, (2)
      // </TYPEID>
      // <SERVICEID> service id "1"
      // </SERVICEID>
      // <COSTID> cost id "1"
      // </COSTID>
      // </SMSMESSAGE>
      // </WIN_DELIVERY_2_SMS>

      String destAddr;
      // Adds + when it is missing, so 447700900123 becomes +447700900123; a number that already
      // starts with + is kept.
      if (!destination.startsWith("+")) {
        destAddr = "+" + destination;
      } else {
        destAddr = destination;
      }
      // transaction number increments with each message, wrapping at 10000
      String systemID;
      // The lock makes increment-and-read atomic across threads and instances, so concurrent sends
      // get distinct ids until the counter wraps. The modulo keeps values in 0..9999: ids run 1 to
      // 9999, then 0.
      synchronized (WinTransport.class) {
        systemID = Integer.toString(transactionID = (transactionID + 1) % 10000);
      }
      // Left-pads to four digits by taking the unneeded tail of "0000": 7 becomes 0007, 123
      // becomes 0123, and 0 after a wrap becomes 0000.
      int nFill = systemID.length();
      String id = "0000".substring(nFill) + systemID;
      Element postValElem = new Element("SMSMESSAGE");
      postValElem.addContent(new Element("DESTINATION_ADDR", destAddr));
      postValElem.addContent(new Element("TEXT", message));
      postValElem.addContent(new Element("TRANSACTIONID", id));
      postValElem.addContent(new Element("TYPEID", typeID));
      postValElem.addContent(new Element("SERVICEID", "1"));
      postValElem.addContent(new Element("COSTID", "1"));

      Element o1Elem = new Element("WIN_DELIVERY_2_SMS", postValElem);
      postData.append(URLEncoder.encode(o1Elem.toString(), "UTF-8"));

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Encoding", "UTF-8");
      DataOutputStream out = new DataOutputStream(
          connection.getOutputStream());
      String outgoingData = postData.toString();
      // writeBytes drops the high byte of each char, which is harmless here because every appended
      // piece is URL-encoded ASCII.
      out.writeBytes(outgoingData);
      out.flush();
      out.close();

      int responseCode = connection.getResponseCode();

      if (responseCode == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream()));
        StringBuffer incomingData = new StringBuffer();
        String line = "";

        try {
          while ((line = reader.readLine()) != null) {
            incomingData.append(line);
          }
        } finally {
          reader.close();
        }
        reader = null;

        // extract the REQUESTID from the response; "R0" means success
        String sRet;
        // The reply lines are joined without separators and URL-decoded before the REQUESTID text
        // is pulled out.
        String sResp = URLDecoder.decode(incomingData.toString(), "UTF-8");
        String sRtn = new String( extractElement( sResp, "REQUESTID" ));
        // The status is the part after the last underscore when that underscore is past position
        // 0, so 1234_R0 yields R0. A value with no underscore, or starting with one, is compared
        // whole. A reply lacking REQUESTID gives an empty status and so fails.
        int nStop = sRtn.lastIndexOf("_");
        if (nStop > 0) {
          sRet = sRtn.substring(nStop + 1, sRtn.length());
        } else {
          sRet = sRtn;
        }
        if (!sRet.equals("R0")) {
          logger.warn("Not OK " + sRet);
          System.out.println(sResp);
        } else {
          return true;
        }
      } else {
        // A non-200 status skips reading the body and falls through to return false.
        logger.warn("Not OK " + responseCode);
        
        System.out.println(responseCode +": "+ connection.getResponseMessage());
      }
    } catch (Exception e) {
      logger.warn("Not OK " + e);
      System.out.println(e);
    }
    return false;
  }
}
