/*
 * Signals that a user must change their PIN. It holds nothing beyond the username and destination
 * kept by Message and does not override toString. MessageDispatcher.sendPinChangeRequired creates
 * it with an empty destination and replaces that from the user's alert transport before queuing.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PinChangeRequiredAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    private static PINsafeLogger logger = PINsafeLogger.getLogger(PinChangeRequiredAlert.class);

    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public PinChangeRequiredAlert(String username)
    {
        this(username, "");
    }

    public PinChangeRequiredAlert(String username, String destination)
    {
        super(username, destination);
        logger.debugEntering(username, destination);
        logger.debugLeaving();
    }
    
}
