/*
 * Delivers credentials and messages as voice calls through an HTTP gateway. Username, password,
 * number and text are posted through the inherited sendMessage, and a reply containing VP_OK
 * counts as success. sendCredentialsAlert rewrites the PIN so that its digits are spoken one at a
 * time, then passes the text to the shared send path.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;

import java.util.LinkedHashMap;

public class AqlVoiceTransport extends AbstractHttpTransport
{
  private static final PINsafeLogger logger = PINsafeLogger.getLogger(AqlVoiceTransport.class);
  private static final String H_AQL_PASSWORD = "aqlpassword";
  private static final String T_AQL_USERNAME = "aqlusername";
  private static final String T_AQL_VOICE_URL = "aqlurl";
  private static final String URL = "http://vp1.aql.com/voice_push.php";

  public AqlVoiceTransport(String identifier)
  {
    super(identifier);

    configGroup.registerString(T_AQL_VOICE_URL, URL);
    configGroup.registerString(T_AQL_USERNAME, "");
    configGroup.registerEncrypted(H_AQL_PASSWORD);

    super.registerConfig();
  }

  @Override
  public String getName()
  {
    return "aqlVoice";
  }


  @Override
  public boolean sendCredentialsAlert(CredentialsAlert msg)
  {
    String pin = msg.getPIN();
    // Separate the PIN digits with commas so each is spoken individually.
    String splitPin = ",";
    // For example, PIN "1234" becomes ",1,2,3,4,", and a null PIN leaves a single comma.
    if (pin != null)
    {
      int pinLength = pin.length();
      for (int t = 0; t < pinLength; t++)
      {
        splitPin = splitPin.concat(pin.charAt(t) + ",");
      }
    }
    // Fills in the credentialsmsg template from the configuration group, replacing %PASSWORD
    // before %PIN, then sends with the alert flag set to true.
    String text = configGroup.getString("credentialsmsg").replace("%PASSWORD",
      msg.getPassword()).replace("%PIN", splitPin);
    return sendMessage(msg, text, true);
  }

  @Override
  protected boolean sendMessageText( String destination
                                   , String text
                                   , boolean alert )
  {
    String url = new String(configGroup.getString(T_AQL_VOICE_URL));

    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("username", configGroup.getString(T_AQL_USERNAME));
    params.put("password", configGroup.getEncrypted(H_AQL_PASSWORD));
    // The number is sent as given, without the formatDestination step the SMS transport applies.
    params.put("msisdn", destination);
    params.put("message", text);

    if (sendMessage(url, params))
    {
      String res = getResponse();
      // Success means VP_OK appears anywhere in the reply; otherwise the reply text is added to
      // the warning key.
      if (res.contains("VP_OK"))
        return true;
      else
        logger.warn("AQL_TRANSPORT_ERROR" + res);
    }
    else
      logger.warn("AQL_TRANPORT_ERROR");

    return false;
  }
}
