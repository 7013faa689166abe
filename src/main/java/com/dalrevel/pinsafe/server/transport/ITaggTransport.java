/*
 * Sends SMS over HTTP through the base class sendMessage. The request URL joins the protocol
 * choice with a configured host and path that has no scheme. The destination is normalized: each
 * '+' becomes a space, the leading '0' is removed, and the result is trimmed. Route 8 is swapped
 * for route 7 for numbers that are recognized as UK numbers. Success means the response text after
 * its first newline splits on '|' into three fields and the first field is "0".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class ITaggTransport extends AbstractHttpTransport {
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ITaggTransport.class);
    /**
     * The URL setting has no scheme, so this choice supplies the "http" or "https" part of the
     * request URL.
     */
    private static final String[] protocolOptions = new String[]{"http", "https"};
    private static final String[] routeOptions = new String[]{"4", "7", "8"};
    private static final String T_ITAGG_URL = "url";
    private static final String DEFAULT_URL = "www.itagg.com/smsg/sms.mes";
    private ConfigurationChoice protocolChoice;
    private ConfigurationChoice routeChoice;

    /**
     * @param identifier
     */
    public ITaggTransport(final String identifier) {
        // Call the parent constructor.
        super(identifier);

        // Create and add the configuration fields for this transport.
        configGroup.registerString("usr", "");
        configGroup.registerEncrypted("pwd");
        configGroup.registerString("from", "PINsafe");
        routeChoice = configGroup.getChoice("route");
        routeChoice.registerOptions(routeOptions);
        routeChoice.setDefault("7");
        protocolChoice = configGroup.getChoice("protocol");
        protocolChoice.registerOptions(protocolOptions);
        configGroup.registerString(T_ITAGG_URL, DEFAULT_URL);
        // Call register for any common fields between this type of transport.
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "itagg";
    }

    @Override
    protected boolean sendMessageText(String destination, final String text, boolean alert) {
        boolean result = false;
        final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        final String sUrl = protocolChoice.getValue() + "://" + configGroup.getString(T_ITAGG_URL);
        // Every '+' becomes a space, and the trim below removes a leading one. For example,
        // "+447700900123" becomes "447700900123".
        if (destination.contains("+")) {
            destination = destination.replace("+", " ");
        }
        // This check runs before the leading zero is removed, so a national number starting with
        // "07" is still recognized for the route swap.
        boolean nationalUKMobile = destination.startsWith("07");
        // Because the number starts with "0", replaceFirst changes exactly that leading zero. For
        // example, "07700900123" becomes " 7700900123" and then, after the trim, "7700900123".
        if (destination.startsWith("0")) {
            destination = destination.replaceFirst("0", " ");
        }
        destination = destination.trim();
        String route = routeChoice.getValue();
        // Route 8 is swapped for route 7 when the cleaned number starts with "44" or the number
        // as given started with "07".
        if (route.equals("8") && (destination.startsWith("44") || nationalUKMobile)) {
            route = "7";
        }

        parameters.put("usr", configGroup.getString("usr"));
        parameters.put("pwd", configGroup.getEncrypted("pwd"));
        parameters.put("from", configGroup.getString("from"));
        parameters.put("to", destination);
        parameters.put("type", "text");
        parameters.put("route", route);
        parameters.put("txt", text);
        // Texts longer than 160 characters add the long-message flag. A text of exactly 160
        // characters does not.
        if (text.length() > 160) {
            parameters.put("sitype", "longmessage");
        }
        String response = null;
        // If the send fails, the response stays null, so the method returns false without logging
        // a warning.
        if (sendMessage(sUrl, parameters)) {
            response = getResponse();
        }
        if (response != null) {
            try {
                // When there is no newline, indexOf returns -1 and the whole response is parsed.
                // For example, "header\n0|sent|id" leaves "0|sent|id", which splits into three
                // fields with "0" first, so the send succeeds.
                final String response2 = response.substring(response.indexOf("\n") + 1);
                if (response2 != null) {
                    // The limit of 3 leaves any further '|' inside the third field. Fewer than
                    // three fields gives false.
                    final String[] info = response2.split("\\|", 3);
                    if (info.length == 3) {
                        if (info[0].equals("0")) {
                            result = true;
                        }
                    }
                }
            } catch (final Exception x) {
                result = false;
            }
            if (!result) {
                logger.warn("LOG_ITAGG_FAIL", response);
            }
        }

        return result;
    }
}
