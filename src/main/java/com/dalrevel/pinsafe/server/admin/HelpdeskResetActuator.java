package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

/** Actuator for reset attribute in a helpdesk request  */
public final class HelpdeskResetActuator extends AbstractHelpdeskCRUDActuator
{
    /** Constructor */
    public HelpdeskResetActuator()
    {
        super("Reset", false);
    }

    @Override
    Element execute(AbstractUserActuator u)
    {
        // Delegates to the user actuator and returns its element unchanged.
        return u.reset();
    }
}
