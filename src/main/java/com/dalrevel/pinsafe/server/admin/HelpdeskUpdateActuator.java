/*
 * Handles a helpdesk Update element; execute returns the given user actuator's update result.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

/**
 * Element actuator for an Update element
 *
 */
public final class HelpdeskUpdateActuator extends AbstractHelpdeskCRUDActuator
{
    /** Constructor */
    public HelpdeskUpdateActuator()
    {
        super("Update", true);
    }

    @Override
    Element execute(AbstractUserActuator u)
    {
        return u.update();
    }
}
