/*
 * Handles a helpdesk Read element: execute returns the given user actuator's read result, and only
 * the repository attribute is accepted.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

/** Actuator for Read element in a helpdesk request  */
public final class HelpdeskReadActuator extends AbstractUserOperationActuator
{
    private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList("repository");

    /** Constructor */
    public HelpdeskReadActuator()
    {
        super("Read", SUPPORTED_ATTRIBUTES);
    }

    @Override
    Element execute(AbstractUserActuator u)
    {
        return u.read();
    }

    @Override
    final AbstractActuator getActuator(String child)
    {
        // User children are built as AdminUserActuator with false as the second argument; any
        // other child name yields null.
        return child.equals("User") ? new AdminUserActuator(this, false) : null;
    }

}
