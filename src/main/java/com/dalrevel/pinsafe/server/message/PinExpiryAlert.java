/*
 * Alert that carries a day count and hands itself to the transport's sendPinExpiryAlert.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class PinExpiryAlert extends AbstractMessage {

    private int _expiryDays;

    /**
     * Starts with an empty destination, which MessageDispatcher sets from the user's alert
     * transport when queueing.
     */
    public PinExpiryAlert(final String username, final int expiryDays) {
        this(username, "", expiryDays);
    }

    public PinExpiryAlert(final String username, final String destination, final int expiryDays) {
        super(username, destination);
        _expiryDays = expiryDays;
    }

    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendPinExpiryAlert(this);
    }

    public int getExpiryDays() {
        return _expiryDays;
    }

    /**
     * A count of 7 renders as ", PIN Expiry: 7 days" after the base description.
     */
    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer(super.toString());
        temp.append(", PIN Expiry: ");
        temp.append(String.valueOf(_expiryDays));
        temp.append(" days");
        return temp.toString();
    }
}
