/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project; only the members they use.
 */
package org.marre.sms;

/**
 * A message the transports can send.
 */
public abstract class SmsMessage {
    /**
     * @return the text of the message
     */
    public abstract String getText();

    /**
     * @return 0 for the GSM default alphabet, 2 for UCS2
     */
    public abstract int getEncoding();
}
