package com.dalrevel.pinsafe.server.admin;

import java.util.HashMap;

/**
 * Element actuator for a Helpdesk Request element
 *
 */
public final class HelpdeskRequestActuator extends AbstractRequestActuator
{
    /**
     * Maps each child element name of a helpdesk request to the actuator class that handles it.
     */
    private static final HashMap<String, Class<? extends AbstractActuator>> STRING_ACTION =
            new HashMap<String, Class<? extends AbstractActuator>>();

    static {
        STRING_ACTION.put("Reset", HelpdeskResetActuator.class);
        STRING_ACTION.put("Strings", HelpdeskStringsActuator.class);
        STRING_ACTION.put("Update", HelpdeskUpdateActuator.class);
        STRING_ACTION.put("Read", HelpdeskReadActuator.class);
        // The message element can be part of either an admin or a helpdesk request
        STRING_ACTION.put("Message", MessageActuator.class);
    }

    public HelpdeskRequestActuator()
    {
        // HelpdeskResponse is the name passed here; the HelpdeskRequest element itself is matched
        // in DocumentActuator.
        super("HelpdeskResponse", STRING_ACTION);
    }
}
