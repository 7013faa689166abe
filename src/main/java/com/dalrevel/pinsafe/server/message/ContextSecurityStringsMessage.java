/*
 * Adds a context string of at most MAXLENGTH characters to the security-strings message and routes
 * the message to the transport's context-specific send method. Both constructors go through
 * setContextString, so the cap applies from construction on.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class ContextSecurityStringsMessage
    extends SecurityStringsMessage {
    
    public static final int MAXLENGTH = 130;
    private String context;
    
    /**
     * Supplies an empty context, which is stored unchanged.
     */
    public ContextSecurityStringsMessage(final String username, final String destination,
            final String[] strings, final int number) {
        this(username, destination, strings, number, "");
    }
    
    public ContextSecurityStringsMessage(final String username, final String destination,
            final String[] strings, final int number, final String contextString) {
        super(username, destination, strings, number);
        
        setContextString(contextString);
    }
    
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendContextSecurityStringsMessage(this);
    }
    
    /** @return Returns the context string. */
    public String getContextString() {
        return this.context;
    }
    
    /**
     * Cuts an over-long context instead of refusing it: 131 or more characters are reduced to the
     * first 130, and shorter ones are kept as given. A null argument is not accepted, since length
     * is called on it.
     */
    public void setContextString(String con) {
        if (con.length() > MAXLENGTH) {
            this.context = con.substring(0, MAXLENGTH);
        } else {
            this.context = con;
        }
    }
}
