/*
 * Sends a text message through an HTTP SMS gateway by posting an XML request as a form field, then
 * checking the first line of the reply. The constructor registers the account credentials, a
 * default sender, an alternative sender for certain number prefixes and the gateway URL, then
 * calls the superclass registerConfig. sendMessageText chooses the sender, builds the XML with the
 * Element helper, posts it, and returns true only for an HTTP 200 reply whose first line exists
 * and does not contain "ERROR". Each failure path, including exceptions, is logged and returns
 * false.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ValueFirstTransport extends PinsafeTransport {

  /**
   * The swivel logger
   */
  private static final PINsafeLogger logger = PINsafeLogger
      .getLogger(ValueFirstTransport.class);

  public ValueFirstTransport(String instance) {
    super(instance);
    logger.debugEntering();
    configGroup.registerString("username", "");
    configGroup.registerSecret("password");
    configGroup.registerString("from", "PINsafe");
    configGroup.registerString("fromcdma", "");
    configGroup.registerString("url",
        "http://s4.myvaluefirst.com/psms/servlet/psms.Eservice2");
    super.registerConfig();
    logger.debugLeaving();
  }

  @Override
  public String getName() {
    logger.debugEntering();
    String ret = "valuefirst";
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
      // Destinations beginning 9192 or 9193 use the fromcdma sender; any other number uses from. A
      // null destination throws here and is caught below, giving false.
      String from = !(destination.startsWith("9192") || destination
          .startsWith("9193")) ? configGroup.getString("from") : configGroup
          .getString("fromcdma");

      // The request is a MESSAGE element holding the USER credentials and one SMS. That SMS holds
      // the text and one ADDRESS carrying the sender and recipient.
      Element xml = new Element("MESSAGE").addContent(
          new Element("USER", new String[][] {
              { "USERNAME", configGroup.getString("username") },
              { "PASSWORD", configGroup.getSecret("password") } })).addContent(
          new Element("SMS", new String[][] { { "UDH", "0" }, { "CODING", "1" },
              { "TEXT", message }, { "PROPERTY", "" }, { "ID", "1" } })
              .addContent(
                  new Element("ADDRESS", new String[][] { { "FROM", from },
                      { "TO", destination }, { "SEQ", "1" } })));

      URL url = new URL(configGroup.getString("url"));
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Encoding", "UTF-8");

      DataOutputStream out = new DataOutputStream(connection.getOutputStream());
      // The body is form-encoded: action=send, then the XML URL-encoded as UTF-8 in the data
      // field. writeBytes keeps only the low byte of each char, which loses nothing because
      // URL-encoded text is pure ASCII.
      out.writeBytes("action=send");
      out.writeBytes("&data=" + URLEncoder.encode(xml.toXML("1.0", "ISO-8859-1"), "UTF8"));
      out.flush();
      out.close();

      // getResponseCode completes the exchange. On a non-200 status, the status and its reason are
      // logged and the body is never read.
      int responseCode = connection.getResponseCode();

      if (responseCode != 200) {
        logger.warn("LOG_VALUEFIRST_FAIL", String.valueOf(responseCode) + " "
            + connection.getResponseMessage());
      } else {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream()));
        String line = reader.readLine();
        // Only the first reply line is examined. A missing line, or one containing ERROR, counts
        // as failure. If that line holds CODE="...", the text between the quotes is logged, so
        // CODE="52" logs 52. If the closing quote is missing, substring throws and the catch below
        // still returns false.
        if (line == null || (line.indexOf("ERROR")) != -1) {
          if (line == null) {
            logger.warn("LOG_VALUEFIRST_FAIL", "empty response");
            line = "";
          }
          int ix = line.indexOf("CODE=\"");
          if (ix != -1) {
            ix += 6;
            int end = line.indexOf("\"", ix);
            logger.warn("LOG_VALUEFIRST_FAIL", line.substring(ix, end));
          }
        } else {
          ret = true;
        }
        reader.close();
      }
    } catch (Exception e) {
      // Any exception, from URL parsing through reading the reply, is logged and reported as false
      // rather than thrown.
      logger.warn("LOG_VALUEFIRST_FAIL", e);
      ret = false;
    }
    logger.debugLeaving(ret);
    return ret;
  }
}
