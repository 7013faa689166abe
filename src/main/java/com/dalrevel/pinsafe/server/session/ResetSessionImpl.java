package com.dalrevel.pinsafe.server.session;

import org.xml.sax.Attributes;

/**
 * Implementation of the {@link Session} for storing details of a
 * self-reset request. This {@link Session} contains only the username and
 * a random reset code that the user has to enter to reset their authentication.
 */
public class ResetSessionImpl extends AbstractSession implements ResetSession {

    private String resetCode;

    /**
     * Creates a self-reset session for username.
     *
     * @param username the username to create the session for
     * @param resetCode the random reset code that must be entered to reset auth
     */
    public ResetSessionImpl(String username, String resetCode, String sessionid) {
        super(username, sessionid);
        this.resetCode = resetCode;
    }

    @Override
    public String getResetCode() {
        return this.resetCode;
    }

    @Override
    public void setData(Attributes a) {
        super.setData(a);
        if (a.getValue("ResetCode") != null) {
            this.resetCode = a.getValue("ResetCode");
        }
    }
}
