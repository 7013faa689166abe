/*
 * Sends one SMS to an HTTP gateway through the inherited GET-based sendMessage. Parameters are
 * built from settings that the constructor registers and each send reads back. The sender is given
 * as from or, when from is blank, as identity. After a successful send, the reply's first line is
 * parsed as a numeric code and its second line as a message, and both are only logged. The
 * returned result is that of the HTTP send alone.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * Send the message using the Sparrow SMS transport.
 */
public class SparrowTransport extends AbstractHttpGetTransport
{
   private static final PINsafeLogger logger = PINsafeLogger
         .getLogger(SparrowTransport.class);

   /**
    * Default gateway endpoint, registered under the url key; the URL is read from config on each
    * send, so a configured value replaces it.
    */
   private static final String DEFAULT_URL = "http://api.sparrowsms.com/call_in.php";

   private static final String SPARROW_RESPONSE = "TRANSPORT_SPARROW_ERROR";

   private static final String SPARROW_USERNAME = "username";

   private static final String SPARROW_PASSWORD = "password";

   private static final String SPARROW_FROM = "from";

   private static final String SPARROW_IDENTITY = "identity";

   /**
    * Request field client_id; its config key is clientid, without the underscore.
    */
   private static final String SPARROW_CLIENT_ID = "client_id";

   private static final String SPARROW_DEST = "to";

   private static final String SPARROW_MESSAGE = "text";

   // Configuration items.

   private static final String T_SPARROW_URL = "url";

   private static final String T_SPARROW_USERNAME = "username";

   private static final String H_SPARROW_PASSWORD = "password";

   private static final String T_SPARROW_FROM = "from";

   private static final String T_SPARROW_IDENTITY = "identity";

   private static final String T_SPARROW_CLIENT_ID = "clientid";

   public SparrowTransport(String identifier)
   {
      super(identifier);

      configGroup.//
            registerString(T_SPARROW_URL, DEFAULT_URL);

      configGroup.//
            registerString(T_SPARROW_USERNAME, "");//$NON-NLS-1$

      configGroup.//
            registerEncrypted(H_SPARROW_PASSWORD);

      configGroup.//
            registerString(T_SPARROW_CLIENT_ID, "");

      configGroup.//
            registerString(T_SPARROW_FROM, "");

      configGroup.//
            registerString(T_SPARROW_IDENTITY, "");

      super.registerConfig();
   }

   /**
    * Clean sensitive characters from string parameters on Sparrow.
    * 
    * @param value Unclean value.
    * 
    * @return Cleaned value.
    */
   private String cleanField(String value)
   {
      // No cleaning is currently done; the value is returned unchanged.
      return value;
   }

   /**
    * Clean sensitive characters from message on Sparrow.
    * 
    * @param value Unclean value.
    * 
    * @return Cleaned value.
    */
   private String cleanMessage(String value)
   {
      // Messages go through the same rule as the other fields, so any change to cleanField also
      // changes message text.
      return cleanField(value);
   }

   public String getName()
   {

      return "Sparrow";//$NON-NLS-1$
   }

   protected boolean sendMessageText(String destination, String text,
         boolean alert)
   {
      // Copies the configured URL string; sendMessage receives this copy together with the
      // parameters.
      String url = new String(configGroup.getString(T_SPARROW_URL));

      LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

      // Username, password and client id are always put, even when empty, unlike from and identity
      // below.
      params.put(SPARROW_USERNAME, cleanField(configGroup
            .getString(T_SPARROW_USERNAME)));

      params.put(SPARROW_PASSWORD, cleanField(configGroup
            .getEncrypted(H_SPARROW_PASSWORD)));

      params.put(SPARROW_CLIENT_ID, cleanField(configGroup
            .getString(T_SPARROW_CLIENT_ID)));

      // Use either FROM or IDENTITY depending on what has been configured.

      String from = configGroup.getString(T_SPARROW_FROM);

      // from wins when both are set. identity is sent only when from is null or empty, and neither
      // field is sent when both are blank.
      if (from != null && !"".equals(from))
      {
         params.put(SPARROW_FROM, cleanField(from));
      }
      else
      {
         String identity = configGroup.getString(T_SPARROW_IDENTITY);

         if (identity != null && !"".equals(identity))
         {
            params.put(SPARROW_IDENTITY, cleanField(identity));
         }
      }

      // Destination and text are put whatever their value, including null, since cleanField
      // returns its input unchanged.
      params.put(SPARROW_DEST, cleanField(destination));

      params.put(SPARROW_MESSAGE, cleanMessage(text));

      boolean bResult = sendMessage(url, params);

      if (bResult == true)
      {
         String[] respLines = this.getResponse().split("\n");

         if (respLines != null && respLines.length > 0)
         {
            String respCode = respLines[0];
            int retCode = -1;

            try
            {
               // A non-numeric first line throws NumberFormatException, a subclass of
               // IllegalArgumentException, so it is caught and the code stays -1. An empty reply
               // gives one empty line and also -1.
               retCode = Integer.parseInt(respCode);
            }
            catch (IllegalArgumentException e)
            {
               // suppress
               retCode = -1;
            }

            String retMessage = "";

            // A one-line reply logs an empty message.
            if (respLines.length > 1)
            {
               retMessage = respLines[ 1 ];
            }

            logger.info(SPARROW_RESPONSE, retCode, retMessage);
         }
      }

      // The parsed code does not affect this result; a gateway error code after a successful HTTP
      // send still returns true.
      return bResult;
   }
}
