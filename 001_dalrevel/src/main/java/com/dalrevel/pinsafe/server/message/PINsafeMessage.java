package com.dalrevel.pinsafe.server.message;

/**
 * PINsafeMessage
 */
public interface PINsafeMessage
{
    /**
     * @return The string representing the destination of this message
     */
    public String getDestination();

    /**
     * @return The retry count for this message
     */
    public int getRetryCount();

    /**
     * @return The type of this message
     */
    public PINsafeMessageType getType();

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
