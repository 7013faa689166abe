package com.dalrevel.pinsafe.server.transport;

/***
 * String constants used by transports.
 */
public final class MessageConstants
{

    /***
     * Transport type property
     */
    public static final String PROPERTY_TRANSPORT_TYPE = "TRANSPORT_TYPE";

    /***
     * Error property
     */
    public static final String PROPERTY_ERROR = "ERROR";

    /***
     * User name property, value is string
     */
    public static final String PROPERTY_USERNAME = "USERNAME";

    /***
     * Destination property, value is string
     */
    public static final String PROPERTY_DESTINATION = "DESTINATION";


}
