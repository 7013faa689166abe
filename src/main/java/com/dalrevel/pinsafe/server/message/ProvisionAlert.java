package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * Concrete subclass of AbstractMessage that represents a provision alert
 */
public class ProvisionAlert extends AbstractMessage {

    /**
     * Id of the message
     */
    private String id;

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param id a String containing the message id
     */
    public ProvisionAlert(final String username, final String id) {
        // The destination defaults to the empty string.
        this(username, "", id);
    }

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param destination a String containing the destination of the message
     * @param id a String containing the message id
     */
    public ProvisionAlert(final String username, final String destination, final String id) {
        super(username, destination);
        this.id = id;
    }

    /**
     * Dispatch this message to the supplied transport layer. Nothing is
     * actually sent to the transport.
     *
     * @param transport The transport layer that this message would be sent to
     * @return always true
     */
    @Override
    public boolean dispatch(final TransportDispatch transport) {
        // The transport is never called, so this reports success for any transport, including
        // null.
        return true;
    }

    /**
     *
     * @return message id
     */
    public String getId() {
        return id;
    }

    /**
     * Overridden toString method.
     *
     * @return a String representation of this class.
     */
    @Override
    public String toString() {
        // The id is appended as given; a null id prints as "null".
        final StringBuffer temp = new StringBuffer(super.toString());

        temp.append(", ID: ").append(id);

        return temp.toString();
    }
}
