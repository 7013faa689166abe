/*
 * Sends SMS by form post through the HTTP base class. The constructor registers the URL (with a
 * default), user name, encrypted password and account fields. sendMessageText puts these with the
 * formatted destination and the text into an ordered parameter map and sends it with sendMessage.
 * Success requires both a successful send and a response containing "OK".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * The Esendex HTTP transport for the PINsafe server.
 */
public class EsendexTransport extends AbstractHttpTransport {
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(EsendexTransport.class);

    /**
     * This default URL is only the initial value of the esxurl field and can be overridden in
     * configuration.
     */
    private static final String URL = "https://www.esendex.com/secure/messenger/formpost/SendSMS.aspx";
    private static final String T_ESENDEX_URL = "esxurl";
    private static final String T_ESENDEX_USERNAME = "esxusername";
    private static final String H_ESENDEX_PASSWORD = "esxpassword";
    private static final String T_ESENDEX_ACCT = "esxacct";

    /**
     * Construct the Esendex transport
     *
     * @param identifier - The communication transport identifier
     */
    public EsendexTransport(final String identifier) {
        super(identifier);

        // Create and add the configuration fields for this transport.
        configGroup.registerString(T_ESENDEX_URL, URL);
        configGroup.registerString(T_ESENDEX_USERNAME, "");
        // The password is registered as an encrypted field and read back with getEncrypted when a
        // message is sent.
        configGroup.registerEncrypted(H_ESENDEX_PASSWORD);
        configGroup.registerString(T_ESENDEX_ACCT, "");
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "Esendex";
    }

    @Override
    protected boolean sendMessageText(final String destination, final String text, final boolean alert) {
        final String url = new String(configGroup.getString(T_ESENDEX_URL));
        // LinkedHashMap keeps insertion order, so the parameters are sent in the order they are
        // put.
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Account details and message parameters.
        params.put("username", configGroup.getString(T_ESENDEX_USERNAME));
        params.put("account", configGroup.getString(T_ESENDEX_ACCT));
        params.put("password", configGroup.getEncrypted(H_ESENDEX_PASSWORD));
        // The destination is passed through the base class formatDestination before it is sent.
        params.put("recipient", formatDestination(destination));
        params.put("plaintext", "1");
        params.put("body", text);
        if (sendMessage(url, params)) {
            // Check the response for success.
            final String res = getResponse();
            // This is a substring test. For example, a response of "Result=OK" succeeds, while
            // null or "Result=Error" fails and is appended to the log key.
            if (res != null && res.contains("OK")) {
                return true;
            } else {
                logger.warn("ESENDEX_TRANSPORT_ERROR" + res);
            }
        } else {
            // The send itself failed, so no response is read.
            logger.warn("ESENDEX_TRANSPORT_ERROR");
        }
        return false;
    }

}
