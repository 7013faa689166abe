/*
 * An Asterisk user event raised when a user answers a login-confirmation call. asterisk-java fills
 * the fields through the setters, and VoiceChannelManager calls postConfirm when the event
 * arrives. postConfirm maps the dialled number back to a username and passes the keyed digits to
 * the session queue, where a pending login can be confirmed. Spaces are removed from the keyed
 * values on the way in.
 */
package com.dalrevel.pinsafe.server.voice;

import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import org.asteriskjava.manager.event.UserEvent;

public class ConfirmLoginCall extends UserEvent
{
    private String callerID;
    private String confirm;
    private String remoteUrl;
    private String loginUrl;
    /**
     * The number the call was placed to. It comes back from the UserNumber variable set on every
     * originated call and is the key for the user lookup.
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
    public ConfirmLoginCall(Object source)
    {
        super(source);
    }

    @Override
    public String toString()
    {
        // userNumber is not part of this text.
        return "ConfirmLoginCall [callerID=" + callerID + ", confirm="
                + confirm + ", remoteUrl=" + remoteUrl + ", loginUrl="
                + loginUrl + "]";
    }

    public String getCallerID()
    {
        return callerID;
    }

    public void setCallerID(String callerID)
    {
        // Spaces are stripped, so a value sent as "1 2 3" is stored as "123". A null value throws
        // NullPointerException here.
        callerID = callerID.replace(" ", "");
        this.callerID = callerID;
    }

    public String getConfirm()
    {
        return confirm;
    }

    public void setConfirm(String confirm)
    {
        // Stripping spaces lets a keyed " 1 " compare as "1", the value VoiceChannelManager asks
        // the user to press.
        confirm = confirm.replace(" ", "");
        this.confirm = confirm;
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

    public String getLoginUrl()
    {
        return loginUrl;
    }

    /**
     * Unlike the other text setters, this one keeps the value as received, spaces included.
     */
    public void setLoginUrl(String loginUrl)
    {
        this.loginUrl = loginUrl;
    }
    
    /**
     * Numbers that map to no user are dropped silently. Otherwise the confirm digits are queued
     * for that user exactly as an inbound SMS code would be.
     */
    public void postConfirm()
    {
        String username = ModeManager.getMode().getUsernameByDest(userNumber);
        if (username != null)
            SessionQueue.processMessage(username, confirm);
    }
    
    
}
