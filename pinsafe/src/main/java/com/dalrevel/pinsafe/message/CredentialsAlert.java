/*
 * Bundles a newly set password and PIN for one user so that MessageDispatcher.sendCredentials can
 * queue them to the user's alert transport. The real values live only in the two fields and are
 * returned by the getters. The debug logging and toString write fixed literals instead, so the
 * credentials never appear in log text. The shorter constructor passes an empty destination, which
 * the dispatcher replaces before queuing.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CredentialsAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/
    @SuppressWarnings("unused")
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(CredentialsAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/

    private String _password;
    /**
     * May be empty: setAndSendCredentials passes an empty PIN for PIN-less users, and it turns a
     * null PIN into an empty string before this object is built.
     */
    private String _pin;
    
    /*****************************************************************************
     * Constructors
     ****************************************************************************/
    
    public CredentialsAlert(String username, String password, String pin)
    {
        this(username, "", password, pin);
    }

    public CredentialsAlert(String username, String destination, String password, String pin)
    {
        super(username, destination);
        // The logger gets fixed literals rather than the password and PIN arguments, so their
        // values are not written to the log.
        logger.debugEntering(username, destination, "xxxx", "1234");
        _password = password;
        _pin = pin;
        logger.debugLeaving();
    }
        
    /*****************************************************************************
     * Public Methods
     ****************************************************************************/

    public String getPassword()
    {
        logger.debugEntering();
        logger.debugLeaving("xxxx");
        // Returns the stored password. Only the log line above uses the literal.
        return _password;
    }
    
    public String getPIN()
    {
        logger.debugEntering();
        logger.debugLeaving("1234");
        return _pin;
    }
    
    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", Password: ");
            // Fixed literals replace both credentials, so this text can be logged without exposing
            // them.
            output.append("xxxx");
            output.append(", PIN: ");
            output.append("1234");
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }

}
