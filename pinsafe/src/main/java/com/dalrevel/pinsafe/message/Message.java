/*
 * Serializable base for messages that carries a username, a destination and a retry count, each
 * read through getters that log entry and exit at debug level. The retry count starts at zero and
 * only grows through incrementRetryCount, and the destination can be replaced after construction.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

public abstract class Message implements Serializable {

    /**
     * Static, so it is not part of the serialized state.
     */
    private static PINsafeLogger logger = PINsafeLogger.getLogger(Message.class);

    private String _destination = "";
    private String _username = "";
    private int _retryCount = 0;

    protected Message(String username) {
        // Destination defaults to the empty string when only a username is given.
        this(username, "");
    }

    protected Message(String username, String destination) {

        logger.debugEntering(username, destination);

        _username = username;
        _destination = destination;

        logger.debugLeaving();
    }

    public String getDestination() {

        logger.debugEntering();

        logger.debugLeaving(_destination);
        return _destination;
    }

    public int getRetryCount() {

        logger.debugEntering();

        logger.debugLeaving(_retryCount);
        return _retryCount;
    }

    public String getUsername() {

        logger.debugEntering();

        logger.debugLeaving(_username);
        return _username;
    }

    public void incrementRetryCount() {

        logger.debugEntering();

        _retryCount++;

        logger.debugLeaving();
    }

    public void setDestination(String destination) {

        logger.debugEntering();

        _destination = destination;

        logger.debugLeaving(_destination);
    }

    /**
     * Produces, for example, "Retry Count: 2, Username: user1, Destination: " for a message whose
     * destination was never set.
     */
    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append("Retry Count: ");
        out.append(_retryCount);
        out.append(", Username: ");
        out.append(_username);
        out.append(", Destination: ");
        out.append(_destination);
        return out.toString();
    }

}
