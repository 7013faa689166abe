/*
 * Alert that carries a change date and hands itself to the transport's sendPinChangedAlert.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

import java.util.Date;

public class PinChangedAlert extends AbstractMessage {

    private Date _changeDate;

    /**
     * Starts with an empty destination, which MessageDispatcher sets from the user's alert
     * transport when queueing.
     */
    public PinChangedAlert(final String username, final Date changeDate) {
        this(username, "", changeDate);
    }

    public PinChangedAlert(final String username, final String destination, final Date changeDate) {
        super(username, destination);
        _changeDate = changeDate;
    }

    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendPinChangedAlert(this);
    }

    public Date getChangeDate() {
        return _changeDate;
    }

    /**
     * Appends the date in Date.toString form after the base description.
     */
    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer(super.toString());
        temp.append(", Change Date: ");
        temp.append(_changeDate.toString());
        return temp.toString();
    }
}
