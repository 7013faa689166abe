/*
 * Adds an optional, unqualified "server" attribute on top of the list behaviour inherited from
 * StringListElementImpl. Each getter and setter locks the shared store monitor, confirms the
 * object has not been detached from its document, and then finds the attribute in the backing
 * store. The setters add the attribute when it is missing, while the getters report it as null
 * until then.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.MapListElement;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlString;

public class MapListElementImpl extends StringListElementImpl  implements MapListElement {
    /**
     * The empty namespace URI means this name matches a server attribute that has no prefix.
     */
    private static final javax.xml.namespace.QName SERVER$0 = new QName("","server");

    public MapListElementImpl(SchemaType sType) {
        super(sType);
    }
    
    public String getServer() {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SERVER$0);
            // Absent and empty are kept apart: no attribute gives null.
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }
    public XmlString xgetServer() {
        synchronized (monitor()) {
            check_orphaned();
            XmlString target = null;
            // Returns null when no server attribute is present yet.
            target = (XmlString)get_store().find_attribute_user(SERVER$0);
            return target;
        }
    }
    public void setServer(String server) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SERVER$0);
            // Create-on-first-write, so later calls reuse the same attribute rather than adding a
            // second one.
            if (target == null) {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(SERVER$0);
            }
            target.setStringValue(server);
        }
    }
    public void xsetServer(XmlString server) {
        synchronized (monitor()) {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(SERVER$0);
            if (target == null) {
                target = (XmlString)get_store().add_attribute_user(SERVER$0);
            }
            // Takes the value held by the given XmlString as the attribute's new value.
            target.set(server);
        }
    }
}
