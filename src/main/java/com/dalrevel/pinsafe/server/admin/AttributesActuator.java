/*
 * Collects Attribute children into a name-to-value map, adds the user's current attributes that
 * the request did not mention, and writes the combined map back to the user; read lists every
 * stored attribute as an Attribute element with name and value.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Actuator for an "Attributes" array in an admin request
 *
 */
public class AttributesActuator extends AbstractUserFunctionActuator
{
    /**
     * Sorted by name; a repeated Attribute name keeps the last value given.
     */
    private final Map<String, String> attrs = new TreeMap<String, String>();

    public AttributesActuator()
    {
        super("Attributes", new ArrayList<String>());
    }

    @Override
    Element action(int id)
    {
        super.action(id);
        PINsafeUser u = user.getUser();
        // Get current attributes
        Iterator<Map.Entry<String, String>> oldAttrs = u.getAllAttributes();
        // fill the attribute map with any not-already-provided current attributes
        while (oldAttrs.hasNext()) {
            Map.Entry<String, String> oldAttr = oldAttrs.next();
            // Request values win over stored ones: a user with {a=1, b=2} and a request setting
            // b=3 gives {a=1, b=3}. A name sent with a null value still counts as present, so the
            // null is kept.
            if (!attrs.containsKey(oldAttr.getKey())) {
                attrs.put(oldAttr.getKey(), oldAttr.getValue());
            }
        }
        return tag(u.setAttributes(attrs));
    }

    @Override
    AbstractActuator getActuator(String child)
    {
        // Only Attribute children are recognised; any other name yields null.
        return child.equals("Attribute") ? new AttributeActuator(this) : null;
    }

    @Override
    Element read(PINsafeUser u)
    {
        Element result = new Element("Attributes");
        Iterator<Map.Entry<String, String>> entries = u.getAllAttributes();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            Element attrElem = new Element("Attribute", new String[][]{{"name", entry.getKey()},
                    {"value", entry.getValue()}});
            result.addContent(attrElem);
        }
        return result;
    }

    void setAttribute(String name, String value)
    {
        attrs.put(name, value);
    }
}
