package com.dalrevel.pinsafe.user.mode;

/**
 * Any unexpected problems encountered by a running Mode.
 *
 */
public class ModeException extends Exception {

    /** No argument constructor that does nothing. */
    public ModeException() {
    }

    /** Constructor that allows a message to be passed in for debugging. */
    public ModeException(String message) {
        // ModeManager catches this when a mode fails to open and keeps the previous mode.
        super(message);
    }

    /** Constructor that creates an exception from another one. */
    public ModeException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Constructor that creates an exception from another one. */
    public ModeException(Throwable cause) {
        super(cause);
    }
}
