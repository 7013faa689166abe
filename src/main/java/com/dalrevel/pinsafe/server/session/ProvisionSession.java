package com.dalrevel.pinsafe.server.session;

/**
 * Interface for provisioning sessions
 */
public interface ProvisionSession extends Session {

    /**Returns the provision code for the session.
     */
    public String getProvisionCode();

}
