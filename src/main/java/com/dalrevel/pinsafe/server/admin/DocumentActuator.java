package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

/**
 * This element actuator is always the top level actuator, it contains either an {@link AdminRequestActuator}
 * or a {@link HelpdeskRequestActuator}
 *
 */
public final class DocumentActuator extends AbstractActuator
{
    private AbstractRequestActuator content;

    /** Constructor */
    public DocumentActuator()
    {
        // The document element has the name ""
        super("");
    }

    @Override
    Element action(int id)
    {
        // Only the last child's element is returned; with no children the result is null.
        Element e = null;
        for (AbstractActuator a : getChildren()) {
            e = a.action(id);
        }
        return e;
    }

    @Override
    AbstractActuator getActuator(String child)
    {
        // Only the first AdminRequest or HelpdeskRequest is accepted; a second request element, or
        // any other name, returns null.
        if (content == null) {
            if (child.equals("AdminRequest")) {
                return content = new AdminRequestActuator();
            } else if (child.equals("HelpdeskRequest")) {
                return content = new HelpdeskRequestActuator();
            }
        }
        return null;
    }

    String getSecret()
    {
        // Needs a request element to have been parsed; otherwise content is null.
        return content.getSecret();
    }
}
