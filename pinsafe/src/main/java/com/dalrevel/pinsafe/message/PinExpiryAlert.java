/*
 * Carries a warning that a user's PIN expires in a given number of days.
 * MessageDispatcher.sendPinExpiry creates it when the sendpinexpiry flag is on and passes the day
 * count straight through. The count is stored unchecked, so zero or negative values are kept as
 * given. getExpiryDays and toString both read that one field.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PinExpiryAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    private static PINsafeLogger logger = PINsafeLogger.getLogger(PinExpiryAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/

    int _expiryDays;
    
    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public PinExpiryAlert(String username, int expiryDays)
    {
        // The empty destination is set from the user's alert transport by the dispatcher before
        // queuing.
        this(username, "", expiryDays);
    }

    public PinExpiryAlert(String username, String destination, int expiryDays)
    {
        super(username, destination);
        logger.debugEntering(username, destination, expiryDays);
        _expiryDays = expiryDays;
        logger.debugLeaving();
    }
        
    /*****************************************************************************
     * Public Methods
     ****************************************************************************/
    
    public int getExpiryDays()
    {
        logger.debugEntering();
        logger.debugLeaving(_expiryDays);
        return _expiryDays;
    }
    
    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", PIN Expiry: ");
            // For example, 5 days produces ", PIN Expiry: 5 days" after the superclass text. A
            // negative count is printed as it is.
            output.append(String.valueOf(_expiryDays));
            output.append(" days");
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }
}
