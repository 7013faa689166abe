/*
 * Handles one Attribute child of an Attributes element. Parsing captures its name and optional
 * value, and running it only stores that pair in the owning AttributesActuator, which later
 * applies the whole set to the user.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Actuator for an "Attribute" element in an admin request
 *
 */
public class AttributeActuator extends AbstractActuator
{
    private static final Collection<String> SUPPORTED_ATTRIBUTES =
            Arrays.asList("name", "value");

    private final AttributesActuator attributes;

    private String name;
    private String value;

    AttributeActuator(AttributesActuator parent)
    {
        super("Attribute", SUPPORTED_ATTRIBUTES);
        this.attributes = parent;
    }

    @Override
    Element action(int id)
    {
        // Returns null because the parent builds the response, and a null value is stored as
        // given.
        attributes.setAttribute(name, value);
        return null;
    }

    @Override
    void processAttributes(Attributes attributes) throws SAXException
    {
        // A missing name aborts parsing with ADMIN_ERROR_MISSING_NAME, while a missing value is
        // allowed and stays null.
        if ((name = attributes.getValue("name")) == null) {
            throw new SAXException("ADMIN_ERROR_MISSING_NAME");
        }
        value = attributes.getValue("value");
    }
}
