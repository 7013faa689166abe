/*
 * Carries only a username and a destination to the transport's sendPinChangeRequiredAlert. The
 * one-argument form leaves the destination empty, and MessageDispatcher's queueMessage sets it
 * from the alert transport.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class PinChangeRequiredAlert extends AbstractMessage {

    public PinChangeRequiredAlert(final String username) {
        this(username, "");
    }

    public PinChangeRequiredAlert(final String username, final String destination) {
        super(username, destination);
    }

    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendPinChangeRequiredAlert(this);
    }
}
