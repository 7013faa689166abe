/*
 * Typed accessors for a boolean configuration item kept in an XMLBeans store: a value child
 * element, a default child element, an optional depends child element and an unqualified hidden
 * attribute. Every method takes the lock from monitor() and calls check_orphaned(). It then finds,
 * adds or removes the node by its QName through get_store(), so reads and writes share one lock
 * and one XML tree. Element accessors only act on the first match, at index 0. Plain getters turn
 * an absent node into false or null, while the x-getters return the stored XmlBoolean node itself.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.BooleanItem;
import com.dalrevel.xmlconfig.Depends;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;

/**
 * Holds no instance fields; every property is read from or written to the XML store on each call,
 * so there is no cached copy to keep in sync.
 */
public class BooleanItemImpl extends ItemBaseImpl implements BooleanItem {
    /**
     * The element names share one namespace URI; only hidden below differs.
     */
    private static final QName VALUE_QNAME = new QName("http://dalrevel.com/xmlconfig", "value");
    private static final QName DEFAULT_QNAME = new QName("http://dalrevel.com/xmlconfig", "default");
    private static final QName DEPENDS_QNAME = new QName("http://dalrevel.com/xmlconfig", "depends");
    /**
     * The empty namespace makes hidden match an unqualified attribute rather than a child element.
     */
    private static final QName HIDDEN_QNAME = new QName("", "hidden");
    
    public BooleanItemImpl(SchemaType type) {
        super(type);
    }

    /**
     * Returns false both when the value element is absent and when it holds false; call isSetValue
     * to tell the two apart.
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
     * Returns the stored node itself, so changes made through it alter the document; it returns
     * null when there is no value element and never creates one.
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
     * Counts every value element, so it also reports true when several exist, although the other
     * accessors only see the first.
     */
    public boolean isSetValue() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(VALUE_QNAME) != 0;
        }
    }

    /**
     * Reuses the first value element if present and appends one only when none exists, so repeated
     * calls never add a second element.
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
     * XmlBoolean.set copies the argument's value into the stored node; the argument itself is not
     * attached to the document.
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
     * Removes only the element at index 0; any later value elements stay.
     */
    public void unsetValue() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(VALUE_QNAME, 0);
        }
    }

    /**
     * Uses the same rule as getValue, where absent reads as false; xgetDefault returning null is
     * the way to see that the default element is missing.
     */
    public boolean getDefault() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                return false;
            }
            return target.getBooleanValue();
        }
    }

    public XmlBoolean xgetDefault() {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_element_user(DEFAULT_QNAME, 0);
            return target;
        }
    }

    public void setDefault(boolean value) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(DEFAULT_QNAME);
            }
            target.setBooleanValue(value);
        }
    }

    public void xsetDefault(XmlBoolean value) {
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                target = (XmlBoolean)get_store().add_element_user(DEFAULT_QNAME);
            }
            target.set(value);
        }
    }

    /**
     * Returns the stored Depends node, or null when none exists.
     */
    public Depends getDepends() {
        synchronized (monitor()) {
            check_orphaned();
            Depends target = null;
            target = (Depends)get_store().find_element_user(DEPENDS_QNAME, 0);
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    public boolean isSetDepends() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(DEPENDS_QNAME) != 0;
        }
    }

    /**
     * Copies the argument's content into the first depends element, creating that element only if
     * it is absent.
     */
    public void setDepends(Depends depends) {
        synchronized (monitor()) {
            check_orphaned();
            Depends target = null;
            target = (Depends)get_store().find_element_user(DEPENDS_QNAME, 0);
            if (target == null) {
                target = (Depends)get_store().add_element_user(DEPENDS_QNAME);
            }
            target.set(depends);
        }
    }

    /**
     * Always appends a fresh depends element, even when one already exists. getDepends, setDepends
     * and unsetDepends keep working on the first one, so an element added this way after
     * setDepends is not reached by them.
     */
    public Depends addNewDepends() {
        synchronized (monitor()) {
            check_orphaned();
            Depends target = null;
            target = (Depends)get_store().add_element_user(DEPENDS_QNAME);
            return target;
        }
    }

    public void unsetDepends() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(DEPENDS_QNAME, 0);
        }
    }

    /**
     * Resolves in three steps: an explicit hidden attribute, then the default from
     * get_default_attribute_value, then false. With no attribute and a default of true, this
     * returns true while isSetHidden returns false.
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
     * Can return the default value object when the attribute is absent, so a non-null result does
     * not mean the attribute is present.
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
     * Looks only at the explicit attribute and ignores any default.
     */
    public boolean isSetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().find_attribute_user(HIDDEN_QNAME) != null;
        }
    }

    /**
     * Writing creates the attribute when it is absent, after which isSetHidden is true even if the
     * written value equals the default.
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
     * After removal, getHidden falls back to the default again, which is not necessarily false.
     */
    public void unsetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_attribute(HIDDEN_QNAME);
        }
    }
}
