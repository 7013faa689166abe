package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * This message represents a provision code alert message that can be sent to a 
 * user address.
 */
public class ProvisionCodeAlert extends AbstractMessage
{
    private String _provisionCode;
    
        
    /**
     * Leaves the destination empty; only the username and code are set.
     */
    public ProvisionCodeAlert(String username, String provisionCode)
    {
        this(username, "", provisionCode);
    }
    
    public ProvisionCodeAlert(String username, String destination, String provisionCode)
    {
        super(username, destination);
        _provisionCode = provisionCode;
    }
    
    /**
     * The transport chooses how a provision code alert is sent; its success flag is returned
     * unchanged.
     */
    public boolean dispatch(TransportDispatch transport)
    {
        return transport.sendProvisionCodeAlert(this);
    }
    
    public String getProvisionCode()
    {
        return _provisionCode;
    }
    
    /**
     * Prints the message fields but never the code itself.
     */
    public String toString ()
    {
        StringBuffer temp = new StringBuffer(super.toString());
        temp.append(", Provision Code: ");
        // The code itself is masked so it never reaches the logs
        temp.append("xxxx");
        return temp.toString();
    }


}
