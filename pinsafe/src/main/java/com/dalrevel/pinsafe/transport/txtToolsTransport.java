/*
 * Sends a text message through an HTTP SMS gateway by putting a URL-encoded XML request in the
 * query string of a GET. The constructor registers the account credentials and calls the
 * superclass registerConfig; the gateway address is fixed in code. sendMessageText normalises the
 * number and builds a Request holding authentication and one message. It returns true whenever the
 * gateway answers HTTP 200, reading but not inspecting the reply body. Other statuses and any
 * exception are logged and give false.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Element;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class txtToolsTransport extends PinsafeTransport {

  /**
   * The swivel logger
   */
  private static final PINsafeLogger logger = PINsafeLogger
      .getLogger(txtToolsTransport.class);

  public txtToolsTransport(String instance) {
    super(instance);
    logger.debugEntering();
    configGroup.registerString("username", "");
    configGroup.registerSecret("password");
    super.registerConfig();
    logger.debugLeaving();
  }

  @Override
  public String getName() {
    logger.debugEntering();
    String ret = "txttools";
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
  @Override
  protected boolean sendMessageText(final String destination,
      final String message, final boolean firetrustmobileMessage) {
    boolean ret = false;
    logger.debugEntering(destination, message,
        Boolean.valueOf(firetrustmobileMessage));
    try {
      // Prefix with 00 unless the number is already in international form
      String phone = destination;
      // Numbers already starting with + or 00 are left alone; others get 00 in front, so
      // 447700900123 becomes 00447700900123.
      if (!(phone.startsWith("+") || phone.startsWith("00"))) {
        phone = "00" + phone;
      }

      // Request holds an Authentication element with the username and password, and a Message
      // element with the text, the normalised phone and a Type of 1.
      Element xml = new Element("Request").addContent(new Element(
          "Authentication").addContent(
          new Element("Username", configGroup.getString("username")))
          .addContent(new Element("Password", configGroup.getSecret("password"))))
          .addContent(new Element("Message").addContent(
              new Element("MessageText", message)).addContent(
              new Element("Phone", phone)).addContent(new Element("Type", "1")));

      // The whole XML, credentials included, is URL-encoded into the XMLPost query parameter, so
      // nothing is written to a request body.
      URL url = new URL("http://www.txttools.co.uk/connectors/XML/xml.jsp?XMLPost="
          + URLEncoder.encode(xml.toXML(), "UTF8"));

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");

      // getResponseCode is what actually sends the GET and waits for the status.
      int responseCode = connection.getResponseCode();

      if (responseCode == 200) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream()));
        try {
          // The reply is read to the end and then discarded. Only the status code decides the
          // result, so a 200 reply that reports an error in its body still returns true.
          StringBuffer incomingData = new StringBuffer();
          String line = "";
          while ((line = reader.readLine()) != null) {
            incomingData.append(line);
          }
        } finally {
          reader.close();
        }
        reader = null;
        ret = true;
      } else {
        logger.warn("LOG_TXTTOOLS_FAIL", String.valueOf(responseCode) + " "
            + connection.getResponseMessage());
      }
    } catch (Exception e) {
      // Any exception, including a malformed URL or a failed connection, is logged and reported as
      // false rather than thrown.
      logger.warn("LOG_TXTTOOLS_FAIL", e);
      ret = false;
    }
    logger.debugLeaving(ret);
    return ret;
  }
}
