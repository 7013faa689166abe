package com.dalrevel.pinsafe.server.session;

/**
 * Interface describing an authentication session.
 */
public interface AuthenticationSession extends ContextSession {

    /**
     * Get the response endpoint of the session
     *
     * @return the response endpoint.
     */
    String getEndpoint();

    /**
     * The session index
     *
     * @return the session index
     */
    int getIndex();

    /**
     * Get the one time code used for response
     *
     * @return the one time code
     */
    String getOtc();

    /**
     * Get the security string for delivery
     *
     * @return The security string this session represents
     */
    String getSecurityString();

    /**
     * Used to determine if the session is newly created
     *
     * @return is the session new
     */
    boolean isNew();

    /**
     * Find out if a session is for a pinless user.
     *
     * @return true if it's a for OTC service session.
     */
    boolean isPinless();

    /**
     * Set the one time code to allow authentication to proceed
     *
     * @param otc The one time code
     */
    void setOtc(String otc);


    /**
     * Set the security string for this session
     *
     * @param securityString The security string
     */
    void setSecurityString(String securityString);

    /**
     * Set session as used
     */
    void setUsed();

    /**
     * Set the response endpoint on the session
     *
     * @param endpoint the response endpoint.
     */
    void setEndpoint(String endpoint);
}
