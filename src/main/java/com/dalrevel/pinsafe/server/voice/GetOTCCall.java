/*
 * An Asterisk user event that carries a one-time code keyed in by a user during a call.
 * asterisk-java fills the fields through the setters, and VoiceChannelManager calls postOTC when
 * the event arrives. postOTC maps the number the call was placed to back to a username and queues
 * the code for that user's session.
 */
package com.dalrevel.pinsafe.server.voice;

import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import org.asteriskjava.manager.event.UserEvent;

public class GetOTCCall extends UserEvent
{
    private String callerID;
    private String otc;
    private String remoteUrl;
    /**
     * The number the call was placed to, taken from the UserNumber variable that every originated
     * call carries.
     */
    private String userNumber;

    private static final long serialVersionUID = 1L;
    
    public String getUserNumber()
    {
        return userNumber;
    }
    public void setUserNumber(String userNumber)
    {
        this.userNumber = userNumber;
    }
    public GetOTCCall(Object source)
    {
        super(source);
    }


    @Override
    public String toString()
    {
        return "GetOTCCall [callerID=" + callerID + ", otc=" + otc
                + ", remoteUrl=" + remoteUrl + "]";
    }


    public String getCallerID()
    {
        return callerID;
    }

    public void setCallerID(String callerID)
    {
        // Removes spaces, so " 0 7 7 " becomes "077". A null argument throws NullPointerException.
        callerID = callerID.replace(" ", "");
        this.callerID = callerID;
    }

    public String getOtc()
    {
        return otc;
    }

    public void setOtc(String otc)
    {
        // Codes keyed as "4 8 2 1" are stored as "4821", so they match the code held for the
        // session.
        otc = otc.replace(" ", "");
        this.otc = otc;
    }

    public String getRemoteUrl()
    {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl)
    {
        remoteUrl = remoteUrl.replace(" ", "");
        this.remoteUrl = remoteUrl;
    }
    
    public void postOTC()
    {
        String username = ModeManager.getMode().getUsernameByDest(userNumber);
        // If no user owns the number, the code is dropped without logging.
        if (username != null)
            SessionQueue.processMessage(username, otc);
        
    }
}
