/*
 * Typed accessors for a boolean list entry stored as XML: a value child element plus unqualified
 * readonly and hidden attributes. Each method locks monitor(), calls check_orphaned(), and then
 * reads or edits the node through get_store(). The two attributes differ when absent. Hidden falls
 * back to the default from get_default_attribute_value before false. Readonly goes straight to
 * false, and its x-getter returns null.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.BooleanListElement;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;

/**
 * Keeps no instance state; each call goes to the store.
 */
public class BooleanListElementImpl extends ItemBaseImpl implements BooleanListElement {
    private static final QName VALUE_QNAME = new QName("http://dalrevel.com/xmlconfig", "value");
    /**
     * The empty namespace makes readonly, and hidden below, match unqualified attributes.
     */
    private static final QName READONLY_QNAME = new QName("", "readonly");
    private static final QName HIDDEN_QNAME = new QName("", "hidden");
    
    public BooleanListElementImpl(SchemaType type) {
        super(type);
    }

    /**
     * Returns false when the value element is missing; isSetValue separates that case from a
     * stored false.
     */
    public boolean getValue() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Returns the stored node or null, and never creates an element.
     */
    public XmlBoolean xgetValue() {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_element_user(VALUE_QNAME, 0);
            return target;
        }
    }

    /**
     * Counts all value elements, while the other accessors only reach index 0.
     */
    public boolean isSetValue() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(VALUE_QNAME) != 0;
        }
    }

    /**
     * Updates the first value element in place, or appends one if none exists, so this path never
     * adds a second element.
     */
    public void setValue(boolean value) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(VALUE_QNAME);
            }
            target.setBooleanValue(value);
        }
    }

    /**
     * Copies the argument's value into the stored element rather than attaching the argument.
     */
    public void xsetValue(XmlBoolean value) {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                target = (XmlBoolean)get_store().add_element_user(VALUE_QNAME);
            }
            target.set(value);
        }
    }

    /**
     * Removes the first value element only.
     */
    public void unsetValue() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(VALUE_QNAME, 0);
        }
    }

    /**
     * Unlike getHidden, there is no default fallback here: an absent readonly attribute reads as
     * false.
     */
    public boolean getReadonly() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(READONLY_QNAME);
            if (target == null) {
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Returns null when the attribute is absent, since no default is consulted.
     */
    public XmlBoolean xgetReadonly() {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(READONLY_QNAME);
            return target;
        } 
    }

    public boolean isSetReadonly() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().find_attribute_user(READONLY_QNAME) != null;
        }
    }

    /**
     * Creates the attribute on the first write; afterwards isSetReadonly is true even when false
     * was written.
     */
    public void setReadonly(boolean readonly) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(READONLY_QNAME);
            if (target == null) {
                target = (SimpleValue)get_store().add_attribute_user(READONLY_QNAME);
            }
            target.setBooleanValue(readonly);
        }
   }

    public void xsetReadonly(XmlBoolean readonly) {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(READONLY_QNAME);
            if (target == null) {
                target = (XmlBoolean)get_store().add_attribute_user(READONLY_QNAME);
            }
            target.set(readonly);
        }
    }

    /**
     * After removal, getReadonly reads false and xgetReadonly returns null.
     */
    public void unsetReadonly() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_attribute(READONLY_QNAME);
        }
    }

    /**
     * Checks the explicit attribute, then the default, then false. For example, with no attribute
     * and a default of true, it returns true even though isSetHidden is false.
     */
    public boolean getHidden() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(HIDDEN_QNAME);
            if (target == null) {
              target = (SimpleValue)get_default_attribute_value(HIDDEN_QNAME);
            }
            if (target == null) {
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * May return the default value object, so a non-null result here does not mean the attribute
     * is present; use isSetHidden for that.
     */
    public XmlBoolean xgetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(HIDDEN_QNAME);
            if (target == null) {
              target = (XmlBoolean)get_default_attribute_value(HIDDEN_QNAME);
            }
            return target;
        }
    }

    /**
     * Sees only an explicitly written attribute.
     */
    public boolean isSetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().find_attribute_user(HIDDEN_QNAME) != null;
        }
    }

    /**
     * Creates the attribute when it is absent, which makes isSetHidden true from then on.
     */
    public void setHidden(boolean hidden) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(HIDDEN_QNAME);
            if (target == null) {
                target = (SimpleValue)get_store().add_attribute_user(HIDDEN_QNAME);
            }
            target.setBooleanValue(hidden);
        }
    }

    public void xsetHidden(XmlBoolean hidden) {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(HIDDEN_QNAME);
            if (target == null) {
                target = (XmlBoolean)get_store().add_attribute_user(HIDDEN_QNAME);
            }
            target.set(hidden);
        }
    }

    /**
     * Afterwards, getHidden reports the default, if one exists, rather than false.
     */
    public void unsetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_attribute(HIDDEN_QNAME);
        }
    }
}
