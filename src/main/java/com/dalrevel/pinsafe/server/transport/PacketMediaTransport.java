/*
 * Sends one SMS text by HTTP GET through the inherited sendMessage, filling a parameter map from
 * the group's gateway URL, client id and encrypted key, then reads the gateway's reply through
 * getResponse. The reply is split on colons. A second field containing "success" in any case means
 * the message was accepted. Any other reply, including one too short to index, is logged and
 * reported as a failure.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class PacketMediaTransport extends AbstractHttpGetTransport {


    /** The Constant logger. */
    private final static PINsafeLogger logger = PINsafeLogger.getLogger(PacketMediaTransport.class);



    /** The Constant T_PACKETMEDIA_URL. */
    private static final String  T_PACKETMEDIA_URL       = "packetmediaurl";
    /** The Constant T_PACKETMEDIA_ID. */
    private static final String  T_PACKETMEDIA_ID        = "packetmediaclientid";
    /** The Constant H_PACKETMEDIA_PASSWORD. */
    private static final String  H_PACKETMEDIA_PASSWORD  = "packetmediakey";

    /**
     * Kept across calls, so each send overwrites the same five keys; re-putting an existing key
     * keeps its place, so later sends keep the query order set by the first send.
     */
    private LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();


    /**
     * Instantiates a new packet media transport.
     *
     * @param identifier the identifier
     */
    public PacketMediaTransport(String identifier) {

        super(identifier);

        configGroup.registerString(T_PACKETMEDIA_URL, "https://sms.packetmedia.co.uk/sms.php");
        configGroup.registerString(T_PACKETMEDIA_ID,"");
        configGroup.registerEncrypted(H_PACKETMEDIA_PASSWORD);

        super.registerConfig();

    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalrevel.pinsafe.server.transport.AbstractHttpGetTransport#
     * sendMessageText(java.lang.String, java.lang.String, boolean)
     */
    @Override
    protected boolean sendMessageText(String Destination, String Message, boolean alert) {

        String res;

        params.put("cmd","send");
        params.put("user",configGroup.getString(T_PACKETMEDIA_ID));
        params.put("password",configGroup.getEncrypted(H_PACKETMEDIA_PASSWORD));
        params.put("number", Destination);
        params.put("msg", Message);

        String url = configGroup.getString(T_PACKETMEDIA_URL);


        // A false result from sendMessage skips the reply check and falls through to the final
        // return false.
        if (sendMessage(url,params)) {

            res = getResponse();
            // A reply of "x:Success" gives reply[1] = "Success", which lowercases to contain
            // "success" and returns true.
            String[] reply =  res.split(":");

            try {


                if (reply[1].toLowerCase().contains("success")) {

                    return true;

                } else {

                    // A failure reply needs at least four fields: the third and fourth are logged,
                    // with every closing brace removed from the fourth. A shorter reply throws and
                    // is handled by the catch below.
                    logger.warn("PACKETMEDIA_ERROR" + reply[2] + reply[3].replace("}",""));
                    return false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {

                logger.warn("PACKET_MEDIA_ERROR_INVALID_RESPONSE");
                return false;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#getName()
     */
    @Override
    public String getName() {
        return "packetmedia";
    }

}
