/*
 * Sends an SMS through an HTTP gateway. The constructor registers the gateway settings;
 * sendMessageText builds an ordered parameter map, hands it to the inherited sendMessage, then
 * reads the inherited getResponse. The reply is parsed as "Key: Value" lines, and the send counts
 * as successful only when the Status line reads exactly Sent; every other outcome returns false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MoretextTransport extends AbstractHttpTransport {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MoretextTransport.class);

    /**
     * Default endpoint, used as the initial value of the "url" setting until another is
     * configured.
     */
    private static final String URL = "http://www.moretext.com/sendsms.pl";

    private static final String T_MORETEXT_URL = "url";

    private static final String B_MORETEXT_FLASH = "flash";

    private static final String T_MORETEXT_USERNAME = "username";

    private static final String H_MORETEXT_PASSWORD = "password";

    private static final String T_MORETEXT_FROM = "originator";


    /**
     * Creates an instance of this class.
     *
     * @param identifier
     *            The unique identifier for this routing instance
     */
    public MoretextTransport(final String identifier) {
        super(identifier);

        this.configGroup.registerString(T_MORETEXT_URL, URL);
        this.configGroup.registerString(T_MORETEXT_USERNAME, "");
        this.configGroup.registerEncrypted(H_MORETEXT_PASSWORD);
        this.configGroup.registerString(T_MORETEXT_FROM, "");
        this.configGroup.registerBoolean(B_MORETEXT_FLASH, false);

        super.registerConfig();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "moretext";
    }

    /**
     * {@inheritDoc}
     */
    protected boolean sendMessageText(final String destination, final String text,
            final boolean alert) {

        String url = new String(this.configGroup.getString(T_MORETEXT_URL));
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("User", this.configGroup.getString(T_MORETEXT_USERNAME));
        params.put("Pass", this.configGroup.getEncrypted(H_MORETEXT_PASSWORD));
        params.put("Message", text);
        // The number is passed on as given, with no reformatting.
        params.put("Number", destination);

        String from = this.configGroup.getString(T_MORETEXT_FROM);
        if (!from.equalsIgnoreCase("")) {
            params.put("Originator", from);
        }

        // Type 2 is used only when flash is enabled and the message is not an alert; for example,
        // flash on with an alert still sends Type 1.
        if (this.configGroup.getBoolean(B_MORETEXT_FLASH) && !alert) {
            params.put("Type", "2");
        } else {
            params.put("Type", "1");
        }

        if (sendMessage(url, params)) {
            String res = getResponse();
            if (res == null) {
                logger.warn("MORETEXT_TRANSPORT_ERROR_NO_RESPONSE");
                return false;
            }

            // Each line needs a colon with text on both sides: "Status: Sent" gives Status=Sent,
            // while "Status:" or ":x" is skipped. Trim also drops a trailing carriage return, and
            // a repeated key keeps its last value.
            String[] respLines = res.split("\n");
            Map<String, String> respParams = new TreeMap<String, String>();
            for (String line : respLines) {
                int idx = line.indexOf(':');
                if (idx > 0 && idx < (line.length() - 1)) {
                    respParams.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
                }
            }

            String status = respParams.get("Status");
            if (status != null) {
                // The match is case-sensitive, so "sent" is treated as a failure status.
                if ("Sent".equals(status)) {
                    logger.info("MORETEXT_TRANSPORT_SENT", respParams.get("Sent"),
                            respParams.get("Charge"), respParams.get("Remaining"));
                    return true;
                } else {
                    logger.warn("MORETEXT_TRANSPORT_ERROR_STATUS", status);
                }
            } else {
                logger.warn("MORETEXT_TRANSPORT_ERROR_NO_STATUS");
            }
        }

        // Reached when sendMessage returns false, or when the status is missing or not Sent.
        return false;
    }
}
