package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

import java.io.Serializable;

/**
 * PINsafeMessage
 */
public interface PINsafeMessage extends Serializable
{
    /**
     * Hands this message to the transport's send method for its type.
     *
     * @return true if the transport sent the message
     */
    public boolean dispatch(TransportDispatch transport);

    /**
     * @return The string representing the destination of this message
     */
    public String getDestination();

    /**
     * @return The retry count for this message
     */
    public int getRetryCount();

    /**
     * @return The string representing the username this message is for
     */
    public String getUsername();

    /**
     * Call this to increment the retry counter in the message.
     */
    public void incrementRetryCount();

    /**
     * Set the destination (after the message has been created)
     */
    public void setDestination(String destination);
}
