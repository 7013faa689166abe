package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * Concrete subclass of AbstractMessage that represents an outgoing reset code
 * alert. This message is used to send an alert to a user containing a reset
 * code
 */
public class ResetCodeAlert extends AbstractMessage {

    /**
     * The resetCode
     */
    private String _resetCode;

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param resetCode a String containing the reset code
     */
    public ResetCodeAlert(final String username, final String resetCode) {
        // The destination defaults to the empty string.
        this(username, "", resetCode);
    }

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param destination a String containing the destination
     * @param resetCode a String containing the reset code
     */
    public ResetCodeAlert(final String username, final String destination, final String resetCode) {
        super(username, destination);
        _resetCode = resetCode;
    }

    /**
     * Dispatch this message to the supplied transport layer
     *
     * @param transport the transport to dispatch the message to
     * @return true if the message was successfully dispatched, false otherwise
     */
    @Override
    public boolean dispatch(final TransportDispatch transport) {
        // The result is whatever the transport reports; this class adds no handling of its own.
        return transport.sendResetCodeAlert(this);
    }

    /**
     *
     * @return the reset code
     */
    public String getResetCode() {
        return _resetCode;
    }

    /**
     * Overridden toString method.
     *
     * @return a String representation of this class.
     */
    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer(super.toString());

        temp.append(", Reset Code: ");
        // The real code is never written, so the log output always reads "xxxx" here.
        temp.append("xxxx"); // to be removed from the logs

        return temp.toString();
    }
}
