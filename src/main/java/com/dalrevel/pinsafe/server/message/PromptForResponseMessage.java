package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.OneTouchTransport;
import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * Message that asks the user for a response. It can only be sent through a OneTouch transport.
 */
public class PromptForResponseMessage extends AbstractMessage {

    private int expectedResponse;

    public int getExpectedResponse() {
        return expectedResponse;
    }

    public void setExpectedResponse(final int expectedResponse) {
        this.expectedResponse = expectedResponse;
    }

    /**
     * The message text
     */
    private String messageText;

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param destination a String containing the destination
     */
    public PromptForResponseMessage(final String username, final String destination) {
        // The message text is not set here. Set it with setMessageText.
        super(username, destination);
    }

    /**
     * Dispatch this message to the supplied transport layer Note: Unlike
     * SimpleMessages this messages should only be dispatched to a OneTouch
     * transport
     *
     * @param transport the transport to dispatch the message to
     * @return true is the message was dispatched successfully, false otherwise
     */
    @Override
    public boolean dispatch(final TransportDispatch transport) {
        try {
            // A transport that is not a OneTouchTransport fails this cast. The catch turns that
            // into a false result, so nothing is sent through any other transport.
            final OneTouchTransport twowayTransport = (OneTouchTransport) transport;
            return twowayTransport.sendPromptForResponse(this);
        } catch (final ClassCastException ex) {
            return false;
        }
    }

    /**
     *
     * @return message text
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     *
     * @param text message text
     */
    public void setMessageText(final String text) {
        this.messageText = text;
    }

    /**
     * Overridden toString method.
     *
     * @return a String representation of this class.
     */
    @Override
    public String toString() {
        // An unset text shows as "null". The text is appended directly, with no separator.
        return super.toString().concat(String.valueOf(messageText));
    }
}
