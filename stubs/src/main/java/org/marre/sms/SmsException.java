/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project; only the members they use.
 */
package org.marre.sms;

/**
 * A message could not be sent.
 */
public class SmsException extends Exception {
    private static final long serialVersionUID = 1L;

    public SmsException(String message) {
        super(message);
    }

    public SmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
