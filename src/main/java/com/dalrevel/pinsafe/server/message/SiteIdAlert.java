package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * This message represents a server id alert message that can be sent to a 
 * user address.
 */
public class SiteIdAlert extends AbstractMessage
{
    private String _siteId;
    
        
    /**
     * Same as the three-argument form with an empty destination; the second argument is stored as
     * the site id.
     */
    public SiteIdAlert(String username, String idServer)
    {
        this(username, "", idServer);
    }
    
    public SiteIdAlert(String username, String destination, String siteId)
    {
        super(username, destination);
        _siteId = siteId;
    }
    
    /**
     * Hands this alert to the transport's site id handler and returns its success flag.
     */
    public boolean dispatch(TransportDispatch transport)
    {
        return transport.sendSiteIdAlert(this);
    }
    
    public String getSiteId()
    {
        return _siteId;
    }
    
    /**
     * Prints the message fields but never the id itself.
     */
    public String toString ()
    {
        StringBuffer temp = new StringBuffer(super.toString());
        temp.append(", Server Id: ");
        // The id itself is masked so it never reaches the logs
        temp.append("xxxx");
        return temp.toString();
    }


}
