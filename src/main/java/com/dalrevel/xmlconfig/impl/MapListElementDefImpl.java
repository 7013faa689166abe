/*
 * Adds an optional, unqualified "server" attribute to the string-list behaviour inherited from
 * StringListElementDefImpl. Every accessor locks the store's monitor, checks that this object is
 * still attached to its document, and then looks the attribute up in the backing store. The
 * setters create the attribute on first write, so the getters return null until a setter has run
 * or the parsed input carried the attribute.
 */
package com.dalrevel.xmlconfig.impl;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlString;

public class MapListElementDefImpl extends StringListElementDefImpl implements com.dalrevel.xmlconfig.MapListElementDef {
    /**
     * The empty namespace URI means this name matches a server attribute written without any
     * prefix.
     */
    private static final javax.xml.namespace.QName SERVER$0 = new QName("","server");
    
    public MapListElementDefImpl(SchemaType sType) {
        super(sType);
    }
    
    public String getServer() {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SERVER$0);
            // A missing attribute gives null, not an empty string, so callers can tell absent from
            // blank.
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
            // Also null when the attribute is absent.
            target = (XmlString)get_store().find_attribute_user(SERVER$0);
            return target;
        }
    }
    public void setServer(String server) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SERVER$0);
            // The attribute is added only when missing, so repeated calls update one attribute
            // instead of adding duplicates.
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
            // Replaces the stored value with the value held by the given XmlString.
            target.set(server);
        }
    }
}
