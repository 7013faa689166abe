/*
 * Holds the state every session shares: its owner, its ID, its creation time in epoch seconds, its
 * delivery channel and a deleted flag, with accessors for the Session interface. The constructors
 * set these values, and setData can later overwrite them from XML attributes. A session counts as
 * delivered once any channel is set.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Common state shared by all session types.
 */
public abstract class AbstractSession implements Serializable, Session {

    /**
     * Whole seconds since the epoch, truncated, so 12345999 ms becomes 12345.
     */
    private long createTime = System.currentTimeMillis() / 1000;

    /**
     * Stays null until a channel is set, and isDelivered tests exactly this.
     */
    private AuthenticationChannel deliveryChannel;

    private String sessionId;

    private String username;

    /**
     * Set by markAsDeleted, and nothing in this class clears it.
     */
    private boolean deleted;


    protected AbstractSession(String username) {
        // A session made this way has an empty session ID until setData supplies one.
        this(username, "");
    }

    protected AbstractSession(String strUsername, String sessionId) {
        this.username = strUsername;
        this.sessionId = sessionId;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#getCreateTime()
     */
    @Override
    public long getCreateTime() {
        return createTime;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#getSessionAgeInSeconds()
     */
    @Override
    public long getSessionAgeInSeconds() {
        long now = System.currentTimeMillis() / 1000;
        // Both values are in seconds, so a session created at 1000 and read at 1065 is 65 seconds
        // old.
        return now - createTime;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#getDeliveryChannel()
     */
    @Override
    public AuthenticationChannel getDeliveryChannel() {
        return deliveryChannel;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#getSessionID()
     */
    @Override
    public String getSessionID() {
        return sessionId;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#getUsername()
     */
    @Override
    public String getUsername() {
        return username;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#isDelivered()
     */
    @Override
    public boolean isDelivered() {
        return deliveryChannel != null;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#isDeleted()
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#markAsDeleted()
     */
    @Override
    public void markAsDeleted() {
        deleted = true;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#setDeliveryChannel(com.dalrevel.pinsafe.server.agent.AuthenticationChannel)
     */
    @Override
    public void setDeliveryChannel(AuthenticationChannel channel) {
        this.deliveryChannel = channel;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.Session#setData(org.xml.sax.Attributes)
     */
    @Override
    public void setData(Attributes a) {

        // Each attribute is applied only when present, so a missing one keeps the current value.
        if (a.getValue("Username") != null) {
            username = a.getValue("Username");
        }

        if (a.getValue("Created") != null) {
            // Must be a whole number of epoch seconds, because a non-numeric value makes parseLong
            // throw NumberFormatException.
            createTime = Long.parseLong(a.getValue("Created"));
        }

        if (a.getValue("SessionID") != null) {
            sessionId = a.getValue("SessionID");
        }

        if (a.getValue("Channel") != null) {
            String deliveryChannelString = a.getValue("Channel");

            // Names match case-insensitively, and any other value leaves the current channel
            // unchanged.
            if (deliveryChannelString.equalsIgnoreCase("Single")) {
                deliveryChannel = AuthenticationChannel.SINGLE;
            } else if (deliveryChannelString.equalsIgnoreCase("Dual")) {
                deliveryChannel = AuthenticationChannel.DUAL;
            } else if (deliveryChannelString.equalsIgnoreCase("Token")) {
                deliveryChannel = AuthenticationChannel.TOKEN;
            } else if (deliveryChannelString.equalsIgnoreCase("OneTouch")) {
                deliveryChannel = AuthenticationChannel.ONETOUCH;
            }
        }
    }
}
