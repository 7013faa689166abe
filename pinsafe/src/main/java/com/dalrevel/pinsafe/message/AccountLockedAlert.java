/*
 * Carries an account-locked notice for one user. The username and destination go to the Message
 * superclass, and the time of locking is kept here for getLockedDate and toString.
 * MessageDispatcher.sendAccountLocked builds it with the current time and an empty destination,
 * then sets the real destination from the user's alert transport before queuing.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class AccountLockedAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    @SuppressWarnings("unused")
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(AccountLockedAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/
    Date _lockedDate = null;
    
    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public AccountLockedAlert(String username, Date lockedDate)
    {
        // The empty destination is only a starting value, because MessageDispatcher.queueMessage
        // calls setDestination before the message is queued.
        this(username, "", lockedDate);
    }
    
    public AccountLockedAlert(String username, String destination, Date lockedDate)
    {
        super(username, destination);
        logger.debugEntering(username, destination, lockedDate);
        _lockedDate = lockedDate;
        logger.debugLeaving();
    }
        
    /*****************************************************************************
     * Public Methods
     ****************************************************************************/

    public Date getLockedDate()
    {
        logger.debugEntering();
        logger.debugLeaving(_lockedDate);
        return _lockedDate;
    }

    @Override
    public String toString()
    {
        try
        {
            // Begins with the superclass text so the lock time is appended after the common
            // username and destination fields.
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", Locked Date: ");
            // If lockedDate was null this call throws a NullPointerException, and the catch below
            // returns the fixed fallback text instead of propagating it.
            output.append(_lockedDate.toString());
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }
    
}
