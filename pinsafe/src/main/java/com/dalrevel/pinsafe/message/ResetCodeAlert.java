/*
 * Carries a reset code that MessageDispatcher.sendResetCode takes from a newly created reset
 * session. The code is kept only in its field and returned by getResetCode. The constructor's
 * debug line, the getter's leaving log and toString all write a literal in its place. The
 * destination starts empty and is set from the user's alert transport before queuing.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ResetCodeAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    @SuppressWarnings("unused")
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ResetCodeAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/

    private String _resetCode;
    
    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public ResetCodeAlert(String username, String resetCode)
    {
        this(username, "", resetCode);
    }

    public ResetCodeAlert(String username, String destination, String resetCode)
    {
        super(username, destination);
        // The logger gets fixed literals rather than the reset code, so the code is not written to
        // the debug log.
        logger.debugEntering(username, destination, "xxxx", "1234");
        _resetCode = resetCode;
        logger.debugLeaving();
    }
        
    /*****************************************************************************
     * Public Methods
     ****************************************************************************/

    public String getResetCode()
    {
        logger.debugEntering();
        logger.debugLeaving("xxxx");
        // Returns the real code, unlike the literal logged just above.
        return _resetCode;
    }
    
    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", Reset Code: ");
            // A literal replaces the reset code so this text can be logged.
            output.append("xxxx");
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }

}
