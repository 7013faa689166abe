/*
 * Carries a device key for one user. MessageDispatcher.sendDeviceKey creates it only when the
 * senddevicekey alert flag is on. The key is held in a single field and returned by getKey, while
 * the constructor's debug line, getKey's leaving log and toString all write a fixed literal in its
 * place. As with the other alerts, the destination starts empty and is set from the user's alert
 * transport before queuing.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class DeviceKeyAlert extends Message implements Serializable
{

    /*****************************************************************************
     * Logger
     ****************************************************************************/

    @SuppressWarnings("unused")
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(DeviceKeyAlert.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/

    private String _key;

    /*****************************************************************************
     * 
     * Constructors
     * 
     ****************************************************************************/

    public DeviceKeyAlert(String username, String key)
    {
        this(username, "", key);
    }

    public DeviceKeyAlert(String username, String destination, String key)
    {
        super(username, destination);
        // The key argument is replaced by a literal here so that debug logging does not record it.
        logger.debugEntering(username, destination, "xxxx");
        _key = key;
        logger.debugLeaving();
    }

    /*****************************************************************************
     * 
     * Public Methods
     * 
     ****************************************************************************/
    
    public String getKey()
    {
        logger.debugEntering();
        logger.debugLeaving("xxxx");
        // Returns the real key, unlike the logged value on the line above.
        return _key;
    }
    
    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", DeviceKey: ");
            // A literal is appended instead of _key, so the toString output can go to logs.
            output.append("xxxx");
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }
    
}
