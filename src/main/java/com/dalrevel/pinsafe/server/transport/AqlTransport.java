/*
 * Sends SMS through an HTTP gateway by building an ordered parameter map from configuration,
 * posting it with the inherited sendMessage and reading the reply with getResponse. The
 * constructor registers each setting, with a default gateway URL, and every send reads them again,
 * so configuration changes apply to the next message.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class AqlTransport extends AbstractHttpTransport
{
  private static final PINsafeLogger logger = PINsafeLogger.getLogger(AqlTransport.class);
  private static final String URL = "https://gw1.aql.com/sms/sms_gw.php";

  private static final String T_AQL_URL = "aqlurl";
  private static final String B_AQL_OVERWRITE = "aqloverwrite";
  private static final String T_AQL_USERNAME = "aqlusername";
  private static final String H_AQL_PASSWORD = "aqlpassword";
  private static final String T_AQL_FROM = "aqlfrom";
  private static final String B_AQL_FLASH = "aqlflash";

  public AqlTransport(String identifier)
  {
    super(identifier);

    configGroup.registerString(T_AQL_URL, URL);
    configGroup.registerString(T_AQL_USERNAME, "");
    configGroup.registerEncrypted(H_AQL_PASSWORD);
    configGroup.registerString(T_AQL_FROM, "");
    configGroup.registerBoolean(B_AQL_OVERWRITE, false);
    configGroup.registerBoolean(B_AQL_FLASH, false);

    super.registerConfig();
  }

  @Override
  public String getName()
  {
    return "aql";
  }

  @Override
  protected boolean sendMessageText( String destination
                                   , String text
                                   , boolean alert )
  {
    String url = new String(configGroup.getString(T_AQL_URL));

    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("username", configGroup.getString(T_AQL_USERNAME));
    params.put("password", configGroup.getEncrypted(H_AQL_PASSWORD));
    params.put("destination", formatDestination(destination));
    // Replacing an earlier SMS is requested only when the overwrite setting is on and the message
    // is not an alert; alerts always send "0".
    params.put("replace_sms", (configGroup.getBoolean(B_AQL_OVERWRITE) && !alert) ? "1" : "0");
    params.put("flash", (configGroup.getBoolean(B_AQL_FLASH)) ? "1" : "0");

    String from = configGroup.getString(T_AQL_FROM);
    // The originator parameter is left out of the request entirely when no sender is configured.
    if (!from.equalsIgnoreCase(""))
      params.put("originator", from);
    params.put("message", text);

    if (sendMessage(url, params))
    {
      String res = getResponse();
      // The reply is split on colons into a code and its text. A first field of "0", as in
      // "0:queued", means success; any other code is logged as a warning with the text after the
      // first colon.
      if (res != null && res.contains(":"))
      {
        String[] parts = res.split(":");
        if (parts[0].equalsIgnoreCase("0"))
          return true;
        else
          logger.warn("AQL_TRANSPORT_ERROR" + parts[1]);
      }
      else
      {
        logger.warn("AQL_TRANSPORT_ERROR");
      }
    }
    // Reached when the HTTP send fails, the code is not "0" or the reply has no colon.
    return false;
  }
}
