/*
 * Typed accessors for a long-valued configuration item kept in an XMLBeans store: value, default,
 * min and max child elements, an optional depends element and an unqualified hidden attribute.
 * Every method locks monitor(), calls check_orphaned(), and then finds, adds or removes the node
 * by QName through get_store(). All state therefore lives in the XML tree and nothing is cached.
 * Element accessors act on the first match only. Plain getters turn an absent element into 0L,
 * which a caller cannot tell from a stored zero without the matching isSet method, and x-getters
 * return the stored XmlLong node or null.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.Depends;
import com.dalrevel.xmlconfig.LongItem;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlLong;

/**
 * No instance fields; the value, default and bounds are reread from the store on each call.
 */
public class LongItemImpl extends ItemBaseImpl implements LongItem {
    /**
     * The five element names share one namespace URI.
     */
    private static final QName VALUE_QNAME = new QName("http://dalrevel.com/xmlconfig", "value");
    private static final QName DEFAULT_QNAME = new QName("http://dalrevel.com/xmlconfig", "default");
    private static final QName MIN_QNAME = new QName("http://dalrevel.com/xmlconfig", "min");
    private static final QName MAX_QNAME = new QName("http://dalrevel.com/xmlconfig", "max");
    private static final QName DEPENDS_QNAME = new QName("http://dalrevel.com/xmlconfig", "depends");
    /**
     * The empty namespace is used because hidden is an unqualified attribute rather than a child
     * element.
     */
    private static final QName HIDDEN_QNAME = new QName("", "hidden");
    
    public LongItemImpl(SchemaType type) {
        super(type);
    }

    /**
     * Returns 0L when no value element exists, the same as a stored 0; isSetValue tells them
     * apart.
     */
    public long getValue() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                return 0L;
            }
            return target.getLongValue();
        }
    }

    /**
     * Returns the stored node or null; reading never creates the element.
     */
    public XmlLong xgetValue() {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(VALUE_QNAME, 0);
            return target;
        }
    }

    /**
     * Counts all value elements, though the other accessors see only index 0.
     */
    public boolean isSetValue() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(VALUE_QNAME) != 0;
        }
    }

    /**
     * Finds the first value element, or appends one when it is missing, then writes the long; the
     * number is not compared with min or max here.
     */
    public void setValue(long value) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(VALUE_QNAME);
            }
            target.setLongValue(value);
        }
    }

    /**
     * Copies the XmlLong's value into the stored node; the argument itself is not placed in the
     * document.
     */
    public void xsetValue(XmlLong value) {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(VALUE_QNAME, 0);
            if (target == null) {
                target = (XmlLong)get_store().add_element_user(VALUE_QNAME);
            }
            target.set(value);
        }
    }

    /**
     * Drops only the first value element.
     */
    public void unsetValue() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(VALUE_QNAME, 0);
        }
    }

    /**
     * Returns 0L for a missing default element; xgetDefault returning null is how its absence
     * shows.
     */
    public long getDefault() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                return 0L;
            }
            return target.getLongValue();
        }
    }

    public XmlLong xgetDefault() {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(DEFAULT_QNAME, 0);
            return target;
        }
    }

    /**
     * Uses the same find-or-append step as setValue, so repeated calls add at most one default
     * element.
     */
    public void setDefault(long value) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(DEFAULT_QNAME);
            }
            target.setLongValue(value);
        }
    }

    public void xsetDefault(XmlLong value) {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(DEFAULT_QNAME, 0);
            if (target == null) {
                target = (XmlLong)get_store().add_element_user(DEFAULT_QNAME);
            }
            target.set(value);
        }
    }

    /**
     * Returns 0L when min is absent, so an unset minimum reads the same as a minimum of zero;
     * check isSetMin before treating the result as a bound.
     */
    public long getMin() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(MIN_QNAME, 0);
            if (target == null) {
                return 0L;
            }
            return target.getLongValue();
        }
    }

    /**
     * Returns null when there is no min element.
     */
    public XmlLong xgetMin() {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(MIN_QNAME, 0);
            return target;
        }
    }

    /**
     * Callers need this before relying on getMin, since a missing min and a stored zero both yield
     * 0L.
     */
    public boolean isSetMin() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(MIN_QNAME) != 0;
        }
    }

    /**
     * Writes min on its own; it is not compared with max, value or default.
     */
    public void setMin(long min) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(MIN_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(MIN_QNAME);
            }
            target.setLongValue(min);
        }
    }

    /**
     * Copies the argument's value into the first min element, creating that element when it is
     * absent.
     */
    public void xsetMin(XmlLong min) {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(MIN_QNAME, 0);
            if (target == null) {
                target = (XmlLong)get_store().add_element_user(MIN_QNAME);
            }
            target.set(min);
        }
    }

    /**
     * Removes the first min element. getMin then reads 0L and isSetMin reads false, unless another
     * min element followed and has moved to index 0.
     */
    public void unsetMin() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(MIN_QNAME, 0);
        }
    }

    /**
     * Follows the same rule as getMin, where absent reads as 0L. A missing max and a missing min
     * both read 0L and would look like the range 0 to 0 unless isSetMax and isSetMin are checked.
     */
    public long getMax() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(MAX_QNAME, 0);
            if (target == null) {
                return 0L;
            }
            return target.getLongValue();
        }
    }

    /**
     * Returns the stored max node or null.
     */
    public XmlLong xgetMax() {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(MAX_QNAME, 0);
            return target;
        }
    }

    /**
     * Separates a missing max from a stored zero.
     */
    public boolean isSetMax() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(MAX_QNAME) != 0;
        }
    }

    /**
     * Finds or appends the first max element and writes the long into it.
     */
    public void setMax(long max) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(MAX_QNAME, 0);
            if (target == null) {
                target = (SimpleValue)get_store().add_element_user(MAX_QNAME);
            }
            target.setLongValue(max);
        }
    }

    /**
     * Copies the argument's value into the first max element, creating it when it is absent.
     */
    public void xsetMax(XmlLong max) {
        synchronized (monitor()) {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_element_user(MAX_QNAME, 0);
            if (target == null) {
                target = (XmlLong)get_store().add_element_user(MAX_QNAME);
            }
            target.set(max);
        }
    }

    /**
     * Removes the first max element only.
     */
    public void unsetMax() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(MAX_QNAME, 0);
        }
    }

    /**
     * Returns the first depends element or null; the returned node is the stored one, so edits to
     * it change the document.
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
     * Copies the given Depends content into the first depends element, creating it if needed,
     * instead of storing the reference.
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
     * Always appends a new depends element, even when one exists. The other depends accessors only
     * reach index 0, so a second element added this way is not seen by them.
     */
    public Depends addNewDepends() {
        synchronized (monitor()) {
            check_orphaned();
            Depends target = null;
            target = (Depends)get_store().add_element_user(DEPENDS_QNAME);
            return target;
        }
    }

    /**
     * Removes only the first depends element.
     */
    public void unsetDepends() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(DEPENDS_QNAME, 0);
        }
    }

    /**
     * Checks the explicit hidden attribute first, then the default from
     * get_default_attribute_value, then false.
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
     * A non-null result can be the default value rather than a stored attribute.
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
     * True only for an explicitly present attribute; the default does not count.
     */
    public boolean isSetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().find_attribute_user(HIDDEN_QNAME) != null;
        }
    }

    /**
     * Creates the attribute when it is absent, so isSetHidden becomes true even when the written
     * value equals the default.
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
     * After removal, getHidden falls back to the default again.
     */
    public void unsetHidden() {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_attribute(HIDDEN_QNAME);
        }
    }
}
