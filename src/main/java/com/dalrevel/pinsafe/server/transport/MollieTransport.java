package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

public class MollieTransport extends AbstractHttpTransport {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MollieTransport.class);

    /** The default URL for Mollie SMS. */
    private static final String URL = "http://sms.cds.nu/api/sms";

    /** Parameter name for the URL to send requests to. */
    private static final String T_MOLLIE_URL = "mollieurl";

    /** Sets the username. */
    private static final String T_MOLLIE_USERNAME = "mollieusername";

    /** Sets the password. */
    private static final String H_MOLLIE_PASSWORD = "molliepassword";

    /** Sets the originator of the messages. */
    private static final String T_MOLLIE_FROM = "molliefrom";

    /**
     * Creates an instance of this class.
     *
     * @param identifier
     *  The unique identifier for this routing instance
     */
    public MollieTransport(final String identifier) {
        super(identifier);

        this.configGroup.registerString(T_MOLLIE_URL, URL);
        this.configGroup.registerString(T_MOLLIE_USERNAME, "");
        this.configGroup.registerEncrypted(H_MOLLIE_PASSWORD);
        this.configGroup.registerString(T_MOLLIE_FROM, "");

        super.registerConfig();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "mollie";
    }

    /**
     * {@inheritDoc}
     */
    protected boolean sendMessageText(final String destination, final String text,
            final boolean alert) {

        String url = new String(this.configGroup.getString(T_MOLLIE_URL));
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("username", this.configGroup.getString(T_MOLLIE_USERNAME));
        String pass = this.configGroup.getEncrypted(H_MOLLIE_PASSWORD);
        pass = hashPassword(pass);
        params.put("sha1_password", pass);

        String from = this.configGroup.getString(T_MOLLIE_FROM);
        if (!from.equalsIgnoreCase("")) {
            params.put("originator", from);
        }
        params.put("recipients", formatDestination(destination));
        params.put("message", text);

        String error = "No Response";
        if (sendMessage(url, params)) {
            String res = getResponse();
            if (res != null) {
                // Look for the string 'success' in response to determine
                // success/failure
                if (res.contains("success")) {
                    return true;
                } else {
                    // Error Message is returned inside <message></message>
                    // format.
                    // Extract message for logging
                    int s = res.indexOf("<message>") + "<message>".length();
                    int f = res.indexOf("</message>");
                    if (f > -1 && s > -1 && f > s) {
                        error = res.substring(s, f);
                    }
                }
            }
        }
        logger.warn("MOLLIE_TRANSPORT_ERROR" + error);
        return false;

    }

    /**
     * Hashes the password, encoded as iso-8859-1, with SHA-1.
     *
     * @param password
     * @return This function returns the sha1 hash of the users password.
     */
    private String hashPassword(final String password) {
        byte[] sha1hash = new byte[40];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(password.getBytes("iso-8859-1"), 0, password.length());
            sha1hash = md.digest();
        } catch (UnsupportedEncodingException e) {
            sha1hash = null;
        } catch (NoSuchAlgorithmException e) {
            sha1hash = null;
        }
        return convToHex(sha1hash);
    }

    /**
     * Convert output of MessageDigest to a readable string format.
     *
     * @param data
     * @return
     */
    private static String convToHex(final byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
