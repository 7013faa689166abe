package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends SMSs by sending an HTTP GET request to the KPN SMS Gateway.
 *
 * The KPN sms gateway will handle arguements on the url to process correctly
 *
 */
public class KPNTransport2 extends PinsafeTransport {

  private static final PINsafeLogger logger = PINsafeLogger.getLogger(KPNTransport2.class);
  private final static String T_KPN_URL = "T_KPN_URL";
  private final static String T_KPN_CONNECTION = "T_KPN_CONNECTION";
  private final static String T_KPN_FROM_TYPE = "T_KPN_FROM_TYPE";
  private final static String T_KPN_FROM = "T_KPN_FROM";
  private final static String T_KPN_PID = "T_KPN_PID";
   //"65" is the code for 'replace short message' in the KPN SMS Gateway
  private final static String T_KPN_OVERWITE = "65";

  public KPNTransport2(String newModulName) {
    super(newModulName);
    logger.debugEntering();

    configGroup.registerString(T_KPN_URL, "http://203.0.113.72:8105/callfact/rnd-7353.asp");
    configGroup.registerString(T_KPN_CONNECTION, "CONNECTION_ID");
    configGroup.registerString(T_KPN_FROM_TYPE, "2");
    configGroup.registerString(T_KPN_FROM, "Sender");
    configGroup.registerString(T_KPN_PID, "65");
    super.registerConfig();

    logger.debugLeaving();
  }

  /**
   * Name fo the transport.
   * @return String containing name of the transport.
   */
  @Override
  public String getName() {
    return "KPNTransport";
  }

  /**
   * Send SMS Message using KPN SMS Gateway
   * @param senderMSISDN Mobile phone number of the destination of the message
   * @param recieverMSISDN the text of the message to be sent
   * @param changeMessageFormat if false, the configured PID is sent
   * @return true if the message was successfully sent, false otherwise.
   */
  @Override
  protected boolean sendMessageText(String senderMSISDN, String recieverMSISDN, boolean changeMessageFormat) {
    logger.debugEntering(senderMSISDN, recieverMSISDN, changeMessageFormat);

    boolean sentOK = false;
    try {

      //Add the arguements (URL, PID, BODY, NUMBERS, CONNECTION).
      String kpnURL = configGroup.getString(T_KPN_URL);
      String pid = configGroup.getString(T_KPN_PID);

      //Remove a leading '+' from the number before sending.
      if (senderMSISDN.startsWith("+")) {
        senderMSISDN = senderMSISDN.substring(1);
      }

      kpnURL = kpnURL.concat("?REQUESTTYPE=0");

      //The PID is only supplied when the message format is not changed
      if (!changeMessageFormat) {
        kpnURL = kpnURL.concat("&PID=" + pid);
      }

      //Make sure to encode the data before sending it
      kpnURL = kpnURL.concat("&BODY=" + URLEncoder.encode(recieverMSISDN, "UTF8"));
      kpnURL = kpnURL.concat("&NUMBERS=" + URLEncoder.encode(senderMSISDN, "UTF8"));
      kpnURL = kpnURL.concat("&CONNECTION=" + URLEncoder.encode(configGroup.getString(T_KPN_CONNECTION), "UTF8"));

      URL url = new URL(kpnURL);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Content-Encoding", "UTF-8");

      int response = connection.getResponseCode();
      if (response != 200) {
        logger.warn("LOG_KPN_FAIL", String.valueOf(response) + " " + connection.getResponseMessage());
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line = br.readLine();
        String b = "";
        while (line != null && !sentOK) {
          b = b.concat(line);
          if (line.contains("OK")) {
            sentOK = true;
          }
          line = br.readLine();
        }
        if (!sentOK) {
          logger.warn("LOG_KPN_FAIL", b);
        }
        br.close();
      }
    } catch (Exception e) {
      logger.warn("LOG_KPN_FAIL", e);
      sentOK = false;
    }
    logger.debugLeaving(sentOK);
    return sentOK;
  }
}
