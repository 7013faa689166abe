/*
 * Adds a context string of at most MAXLENGTH characters to the one-time-codes message and routes
 * the message to the transport's context-specific send method. Both constructors pass the context
 * through setContextString, so the length cap holds from construction on.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class ContextOneTimeCodesMessage
    extends OneTimeCodesMessage {
    
    public static final int MAXLENGTH = 130;
    private String context;
    
    /**
     * Supplies an empty context, which passes the length check unchanged.
     */
    public ContextOneTimeCodesMessage(final String username, final String destination,
            final String[] strings, final int number) {
        this(username, destination, strings, number, "");
    }
    
    public ContextOneTimeCodesMessage(final String username, final String destination,
            final String[] strings, final int number, final String contextString) {
        super(username, destination, strings, number);
        
        setContextString(contextString);
    }
    
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendContextOneTimeCodesMessage(this);
    }
    
    /** @return Returns the context string. */
    public String getContextString() {
        return this.context;
    }
    
    /**
     * Truncates rather than rejects: a 200-character context keeps its first 130 characters, while
     * one of 130 or fewer is stored as given. The argument must be non-null, because length is
     * called on it.
     */
    public void setContextString(String con) {
        if (con.length() > MAXLENGTH) {
            this.context = con.substring(0, MAXLENGTH);
        } else {
            this.context = con;
        }
    }
}
