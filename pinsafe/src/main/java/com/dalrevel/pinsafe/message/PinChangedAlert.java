/*
 * Carries a PIN-changed notice with the time of the change. MessageDispatcher.sendPinChanged
 * builds it with the current time when the sendpinchanged flag is on. The date is stored as given
 * and returned by getChangeDate, and toString appends it to the superclass text. The destination
 * starts empty and is set from the user's alert transport before the message is queued.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class PinChangedAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    private static PINsafeLogger logger = PINsafeLogger.getLogger(PinChangedAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/
    Date _changeDate = null;
    
    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public PinChangedAlert(String username, Date changeDate)
    {
        // The empty destination is replaced by MessageDispatcher.queueMessage before sending.
        this(username, "", changeDate);
    }

    public PinChangedAlert(String username, String destination, Date changeDate)
    {
        super(username, destination);
        logger.debugEntering(username, destination, changeDate);
        _changeDate = changeDate;
        logger.debugLeaving();
    }
        
    /*****************************************************************************
     * Public Methods
     ****************************************************************************/
    
    public Date getChangeDate()
    {
        logger.debugEntering();
        logger.debugLeaving(_changeDate);
        return _changeDate;
    }
    
    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", Change Date: ");
            // A null change date throws here, and the catch returns the fixed fallback text.
            output.append(_changeDate.toString());
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }
    
}
