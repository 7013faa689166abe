/*
 * An Asterisk user event that reports the status of a call. Its fields are filled through the
 * setters when asterisk-java maps the event's attributes onto them. VoiceChannelManager registers
 * this class when it connects. onManagerEvent gives it no special handling, so it is only printed
 * when allEvents is set.
 */
package com.dalrevel.pinsafe.server.voice;

import org.asteriskjava.manager.event.UserEvent;

public class CallStatus extends UserEvent
{
    private String callerUserName;
    private String callID;
    private String message;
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
    public CallStatus(Object source)
    {
        super(source);
    }
    @Override
    public String toString()
    {
        // Only the caller user name is included. The call id, message and number are left out.
        return "CallStatus required by " + getCallerUserName();
    }
    public String getCallerUserName()
    {
        return callerUserName;
    }
    public void setCallerUserName(String callerUserName)
    {
        this.callerUserName = callerUserName;
    }

    public String getCallID()
    {
        return callID;
    }

    public void setCallID(String callID)
    {
        this.callID = callID;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
