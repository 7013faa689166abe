/*
 * Sends free text to a user; the text is set after construction through setMessageText and stays
 * null until then.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class GenericMessage
    extends AbstractMessage {
        
    private String messageText;
    
    public GenericMessage(final String username, final String destination) {
        super(username, destination);
    }
    
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendGenericMessage(this);
    }
    
    /** @return Returns the messageText. */
    public String getMessageText() {
        return this.messageText;
    }
    
    public void setMessageText(String text) {
        this.messageText = text;
    }
    
    /**
     * String.valueOf turns unset text into "null", and the text follows the destination directly
     * with no separator.
     */
    public String toString() {
        return super.toString().concat(String.valueOf(this.messageText));
    }
}
