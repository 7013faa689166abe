package com.dalrevel.pinsafe.server.admin;

import java.util.TreeMap;

/**
 * User actuator for Helpdesk user elements/functions
 * @see AbstractUserActuator
 *
 */
public final class HelpdeskUserActuator extends AbstractUserActuator
{
    /**
     * Only Credentials and Policy functions are mapped for a helpdesk user, keyed by element name.
     */
    private static final TreeMap<String, Class<? extends AbstractActuator>> STRING_FUNCTION =
            new TreeMap<String, Class<? extends AbstractActuator>>();

    static {
        STRING_FUNCTION.put("Credentials", CredentialsActuator.class);
        STRING_FUNCTION.put("Policy", PolicyActuator.class);
    }

    /** Constructor
     * @param operation the parent user operation actuator
     * @param childrenOk whether child elements are allowed
     */
    public HelpdeskUserActuator(AbstractUserOperationActuator operation, boolean childrenOk)
    {
        // childrenOk controls whether function elements may appear under this User.
        super(STRING_FUNCTION, operation, childrenOk);
    }
}
