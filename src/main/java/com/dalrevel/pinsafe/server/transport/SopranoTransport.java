/*
 * Sends one SMS through an HTTP gateway. The constructor registers the connection and account
 * settings, and sendMessageText reads them back on every call to build the URL and the request
 * parameters. The request goes out through the inherited two-argument sendMessage. Success is then
 * decided from the gateway's reply text, not from the HTTP send alone. A reply counts as success
 * only when it starts with a numeric code followed by a space and that code is zero.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * Send the message using the Soprano SMS transport.
 */
public class SopranoTransport extends AbstractHttpTransport
{
   private static final PINsafeLogger logger = PINsafeLogger
         .getLogger(SopranoTransport.class);

   /**
    * Used when no path is configured; sendMessageText appends it after the server and adds a slash
    * only if neither side supplies one.
    */
   private static final String DEFAULT_PATH = "/cgphttp/servlet/sendmsg";

   // Configuration items.

   private static final String B_SOPRANO_USE_SSL = "ssl";//$NON-NLS-1$

   /**
    * B_ keys are registered as booleans, T_ keys as strings and the H_ key as encrypted; these
    * name settings, while the *_PARAM constants below name request fields.
    */
   private static final String T_SOPRANO_SERVER = "server";//$NON-NLS-1$

   private static final String T_SOPRANO_PATH = "path";//$NON-NLS-1$
   
   private static final String T_SOPRANO_USERNAME = "username";//$NON-NLS-1$

   private static final String H_SOPRANO_PASSWORD = "password";//$NON-NLS-1$

   private static final String T_SOPRANO_FROM = "from";//$NON-NLS-1$
   
   private static final String T_SOPRANO_COST_CENTRE = "costcentre";
   
   private static final String B_SOPRANO_FLASH = "flash";//$NON-NLS-1$

   /**
    * Request field names sent to the gateway. Several differ from their config keys: the from
    * setting is sent as source and the flash setting as dcs.
    */
   private static final String USERNAME_PARAM = "username"; //$NON-NLS-1$

   private static final String PASSWORD_PARAM = "password"; //$NON-NLS-1$

   private static final String FROM_PARAM = "source"; //$NON-NLS-1$

   private static final String COST_CENTRE_PARAM = "costCentre"; //$NON-NLS-1$
   
   private static final String DESTINATION_PARAM = "destination"; //$NON-NLS-1$

   private static final String TEXT_PARAM = "text"; //$NON-NLS-1$

   private static final String FLASH_PARAM = "dcs"; //$NON-NLS-1$

   /**
    * Value of dcs when flash is off; it is still sent because the flash field is always added.
    */
   private static final String FLASH_OFF = "0"; //$NON-NLS-1$

   /**
    * Value sent in dcs when the flash setting is true.
    */
   private static final String FLASH_ON = "16"; //$NON-NLS-1$

   public SopranoTransport(String identifier)
   {
      super(identifier);

      // SSL defaults to true, so an unconfigured transport builds https URLs.
      configGroup.//
            registerBoolean(B_SOPRANO_USE_SSL, true);

      configGroup.//
            registerString(T_SOPRANO_SERVER, "");//$NON-NLS-1$

      configGroup.//
            registerString(T_SOPRANO_PATH, DEFAULT_PATH);

      configGroup.//
            registerString(T_SOPRANO_USERNAME, "");//$NON-NLS-1$

      // The password is registered as encrypted and read back with getEncrypted, unlike the plain
      // string settings.
      configGroup.//
            registerEncrypted(H_SOPRANO_PASSWORD);

      configGroup.//
            registerString(T_SOPRANO_FROM, "");//$NON-NLS-1$
      
      configGroup.//
      registerString(T_SOPRANO_COST_CENTRE, "");

      configGroup.//
            registerBoolean(B_SOPRANO_FLASH, false);

      super.registerConfig();
   }

   public String getName()
   {

      return "soprano";
   }

   protected boolean sendMessageText(String destination, String text,
         boolean alert)
   {
      StringBuffer url = new StringBuffer();

      url.append(configGroup.getBoolean(B_SOPRANO_USE_SSL) ? "https://"
                                                          : "http://");
      url.append(configGroup.getString(T_SOPRANO_SERVER));

      String path = configGroup.getString(T_SOPRANO_PATH);
      if (!url.toString().endsWith("/")
            && (path == null || !path.startsWith("/")))
      {
         url.append("/");
      }
      url.append(path);

      // LinkedHashMap keeps the insertion order used below, so parameters are iterated in the
      // order they are put.
      LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

      String username = configGroup.getString(T_SOPRANO_USERNAME);
      String password = configGroup.getEncrypted(H_SOPRANO_PASSWORD);
      String from = configGroup.getString(T_SOPRANO_FROM);
      String costCentre = configGroup.getString(T_SOPRANO_COST_CENTRE);
      boolean useFlash = configGroup.getBoolean(B_SOPRANO_FLASH);

      // Each optional field is added only when non-null and non-empty, so a blank setting or
      // argument leaves the field out rather than sending it empty.
      if (username != null && !"".equals(username))
      {
         params.put(USERNAME_PARAM, username);
      }

      if (password != null && !"".equals(password))
      {
         params.put(PASSWORD_PARAM, password);
      }

      if (destination != null && !"".equals(destination))
      {
         params.put(DESTINATION_PARAM, destination);
      }

      if (text != null && !"".equals(text))
      {
         params.put(TEXT_PARAM, text);
      }
      if (from != null && !"".equals(from))
      {
         params.put(FROM_PARAM, from);
      }
      
      if (costCentre != null && !"".equals(costCentre))
      {
         params.put(COST_CENTRE_PARAM, costCentre);
      }

      // dcs is the only field that is always sent: 16 with flash on, 0 otherwise.
      params.put(FLASH_PARAM, useFlash ? FLASH_ON : FLASH_OFF);

      // If the HTTP send returns false, reply checking is skipped and control falls to the final
      // return false.
      if (sendMessage(url.toString(), params))
      {
         // Check response for a positive result (0 response code indicates
         // success...)

         String res = this.getResponse();

         if (res != null)
         {
            // The status code is the text before the first space. Reply 0 OK gives pos 1 and code
            // 0 (success); reply 12 Failed gives code 12 (failure).
            int pos = res.indexOf(' ');
            // pos 0 (leading space) or -1 (no space) leaves no code to read, so the reply is
            // logged as invalid.
            if (pos > 0)
            {
               try
               {
                  // A non-numeric prefix throws NumberFormatException, which is handled below as
                  // an invalid reply.
                  int errCode = Integer.valueOf(res.substring(0, pos));

                  if (errCode != 0)
                  {
                     logger.warn("SOPRANO_ERROR_RESPONSE", res);//$NON-NLS-1$
                     return false;
                  }

                  return true;
               }
               catch (NumberFormatException e)
               {
                  logger.warn("SOPRANO_INVALID_RESPONSE", res);//$NON-NLS-1$
                  return false;
               }
            }
            else
            {
               // This only logs; control continues to the final return false.
               logger.warn("SOPRANO_INVALID_RESPONSE", res);//$NON-NLS-1$
            }
         }
         else
         {
            logger.warn("SOPRANO_TRANSPORT_NO_RESPONSE");//$NON-NLS-1$
         }
      }

      // Reached on send failure, a null reply, or a reply with no code before a space.
      return false;
   }

}
