/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project; only the members they use.
 */
package org.marre.sms;

/**
 * A phone number; a leading '+' marks an international number.
 */
public class SmsAddress {
    private final String address;

    public SmsAddress(String address) throws SmsException {
        if (address == null || !address.matches("\\+?[0-9]+")) {
            throw new SmsException("Invalid phone number: " + address);
        }
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean isInternational() {
        return address.startsWith("+");
    }

    public String toString() {
        return address;
    }
}
