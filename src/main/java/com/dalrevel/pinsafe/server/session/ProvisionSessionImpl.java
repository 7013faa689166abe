package com.dalrevel.pinsafe.server.session;

import org.xml.sax.Attributes;

public class ProvisionSessionImpl extends AbstractSession implements ProvisionSession {

    private String provisionCode;

    /**
     * Creates a self-provision session for username.
     *
     * @param username the username to create the session for
     * @param provisionCode a random code that a user has to enter to provision their account
     */
    public ProvisionSessionImpl(String username, String provisionCode, String sessionID) {
        super(username, sessionID);
        this.provisionCode = provisionCode;
    }

    @Override
    public String getProvisionCode() {
        return this.provisionCode;
    }

    @Override
    public void setData(Attributes a) {
        super.setData(a);
        if (a.getValue("ProvisionCode") != null) {
            this.provisionCode = a.getValue("ProvisionCode");
        }
    }
}
