/*
 * Holds one user's session state: either a reset code (two-argument constructors) or a session ID
 * and security string (three-argument ones), plus a pinless flag that defaults to false. The
 * channel a string went out on is recorded later through setDeliveredChannel, which also sets the
 * delivered flag that getStringDelivered reports.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;

public class LocalSession
    extends AbstractSession
{
    private AuthenticationChannel channel;
    private boolean pinless;
    private String resetCode;
    private String securityString;
    /**
     * Stays false until setDeliveredChannel runs, and no method here clears it again.
     */
    private boolean stringDelivered = false;

    /**
     * @param username
     */
    public LocalSession(String username, String resetCode)
    {
        this(username, resetCode, false);
    }

    public LocalSession(String username, String resetCode, boolean pinless)
    {
        super(username);
        this.pinless = pinless;
        this.resetCode = resetCode;
        // Reset-code sessions carry no security string, so an empty one is stored.
        this.securityString = "";
    }

    /**
     * @param username
     * @param sessionID
     */
    public LocalSession(String username, String sessionID, String securityString)
    {
        this(username, sessionID, securityString, false);
    }

    public LocalSession(String username, String sessionID, String securityString, boolean pinless)
    {
        super(username, sessionID);
        this.pinless = pinless;
        // Security-string sessions carry no reset code, so an empty one is stored.
        this.resetCode = "";
        this.securityString = securityString;
    }

    /**
     * @return the channel the string was delivered on
     */
    public AuthenticationChannel getDeliveredChannel()
    {
        // Null until setDeliveredChannel is called.
        return channel;
    }

    /**
     * @return the resetCode
     */
    public String getResetCode()
    {
        return resetCode;
    }

    /**
     * @return the securityString
     */
    public String getSecurityString()
    {
        return securityString;
    }

    public boolean getStringDelivered()
    {
        return stringDelivered;
    }
    
    public boolean isPinless()
    {
        return pinless;
    }
    
    /**
     * @param channel the channel the string was delivered on
     */
    public void setDeliveredChannel(AuthenticationChannel channel)
    {
        this.channel = channel;
        // Set on every call, even one given a null channel.
        stringDelivered = true;
    }
}
