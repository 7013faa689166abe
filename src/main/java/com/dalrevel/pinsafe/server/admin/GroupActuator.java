/*
 * Handles one Group child of a Groups element or a subclass of it. Parsing requires its name, and
 * running it only adds that name to the parent's membership set, which the parent then applies to
 * the user.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Actuator for a group element in an admin request
 *
 */
public final class GroupActuator extends AbstractActuator
{
    private static final Collection<String> SUPPORTED_ATTRIBUTES =
            Arrays.asList("name");
    private GroupsActuator membership;
    private String name;

    /**
     * Constructor
     * @param parent the parent user functions element actuator
     */
    public GroupActuator(GroupsActuator parent)
    {
        super("Group", SUPPORTED_ATTRIBUTES);
        membership = parent;
    }

    @Override
    Element action(int id)
    {
        // Duplicate names collapse because the parent keeps a set; null is returned, so no
        // response element comes from here.
        membership.addMembership(name);
        return null;
    }

    @Override
    void processAttributes(Attributes attributes) throws SAXException
    {
        if ((name = attributes.getValue("name")) == null) {
            throw new SAXException("ADMIN_ERROR_MISSING_NAME");
        }
    }
}
