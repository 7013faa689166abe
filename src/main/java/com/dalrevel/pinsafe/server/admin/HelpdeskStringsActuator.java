package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

/** Actuator for strings attribute in a helpdesk request  */
public final class HelpdeskStringsActuator extends AbstractHelpdeskCRUDActuator
{
    /** Constructor */
    public HelpdeskStringsActuator()
    {
        super("Strings", false);
    }

    @Override
    Element execute(AbstractUserActuator u)
    {
        // Delegates to the user actuator and returns its element unchanged.
        return u.strings();
    }
}
