/*
 * Stores the settings of a string configuration item in an XmlBeans store: five child elements in
 * the xmlconfig namespace (value, default, initial, regexp, depends) and two unqualified
 * attributes (maxlength, browseable). Every accessor holds the store's monitor, checks that the
 * object is still attached, and then reads or edits the store reached through ItemBaseImpl. No
 * accessor keeps its own copy of a value. Getters look up the first matching child, or the
 * attribute, and return null, 0 or false when it is absent. Setters create the node only when it
 * is missing, so repeated sets edit one node. The x-prefixed forms work with typed XmlString,
 * XmlInt and XmlBoolean objects instead of Java values.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.Depends;

import org.apache.xmlbeans.SchemaType;

/**
 * Each property maps to a child element in the xmlconfig namespace. The accessors read and write
 * only the first matching child (index 0), so any later duplicates are ignored.
 */
public class StringItemImpl extends ItemBaseImpl implements com.dalrevel.xmlconfig.StringItem
{

    /**
     * Lookups in the store match both the namespace URI and the local name, so a value child in
     * another namespace, or in none, is not found by these accessors.
     */
    private static final javax.xml.namespace.QName VALUE$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", 
                                      "value");

    private static final javax.xml.namespace.QName DEFAULT$2 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", 
                                      "default");

    private static final javax.xml.namespace.QName INITIAL$4 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", 
                                      "initial");

    private static final javax.xml.namespace.QName REGEXP$6 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", 
                                      "regexp");

    private static final javax.xml.namespace.QName DEPENDS$8 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", 
                                      "depends");
    /**
     * The attribute names use the empty namespace, so they match unqualified attributes such as
     * maxlength="10" on the item element, not prefixed ones.
     */
    private static final javax.xml.namespace.QName MAXLENGTH$10 = 
        new javax.xml.namespace.QName("", "maxlength");
    private static final javax.xml.namespace.QName BROWSEABLE$12 = 
        new javax.xml.namespace.QName("", "browseable");


    public StringItemImpl(SchemaType sType)
    {
        // The store, the monitor and check_orphaned used by every accessor below are all inherited
        // through this superclass.
        super(sType);
    }


    /**
     * Holds the store's monitor and calls check_orphaned first, as every accessor here does. A
     * detached object therefore fails before the store is touched. Returns null when no value
     * element exists. An empty element gives an empty string.
     */
    public String getValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Index 0 selects the first value child. A null result, not an exception, marks
            // absence.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(VALUE$0,
                    0);
            if (target == null)
            {
                return null;
            }
            // getStringValue gives the element's text content, so <value>abc</value> yields "abc".
            return target.getStringValue();
        }
    }


    /**
     * Typed view of the same first value element. It is null when absent.
     */
    public org.apache.xmlbeans.XmlString xgetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            // The XmlString returned is the live child, so setting through it edits the document,
            // unlike the String that getValue returns.
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(VALUE$0,
                    0);
            return target;
        }
    }


    /**
     * True when at least one value element exists, even an empty one.
     */
    public boolean isSetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This counts every value child, so it still reports true when duplicates exist, and
            // it agrees with getValue on whether a first element is present.
            return get_store().count_elements(VALUE$0) != 0;
        }
    }


    /**
     * Adds the element when missing. Otherwise it overwrites the first one in place, so this never
     * creates a second value element.
     */
    public void setValue(String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(VALUE$0,
                    0);
            // A child is appended only when none exists, so setValue("a") followed by
            // setValue("b") leaves one element containing b.
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(VALUE$0);
            }
            target.setStringValue(value);
        }
    }


    public void xsetValue(org.apache.xmlbeans.XmlString value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(VALUE$0,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(VALUE$0);
            }
            // set copies the content of value into the child. The argument stays a separate
            // object, so later changes to it do not show up here.
            target.set(value);
        }
    }


    /**
     * Removes only the first value element. Call it once isSetValue confirms there is one.
     */
    public void unsetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Any later value children shift down, so a former second element becomes the one that
            // getValue reads.
            get_store().remove_element(VALUE$0, 0);
        }
    }


    /**
     * Unlike value, initial and regexp, default has no isSet or unset accessor. Null here only
     * means the element is absent.
     */
    public String getDefault()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // This is the same first-match lookup as for value, but it uses the default element
            // name.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DEFAULT$2,
                    0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }


    public org.apache.xmlbeans.XmlString xgetDefault()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DEFAULT$2,
                    0);
            // The result is the live child or null, and changes made through it edit the default
            // element directly.
            return target;
        }
    }


    /**
     * The parameter is named xdefault because default is a Java keyword.
     */
    public void setDefault(String xdefault)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DEFAULT$2,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(DEFAULT$2);
            }
            // The first call on an item without a default adds a default child. This class has no
            // way to remove that child again.
            target.setStringValue(xdefault);
        }
    }


    public void xsetDefault(org.apache.xmlbeans.XmlString xdefault)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DEFAULT$2,
                    0);
            if (target == null)
            {
                // This runs only on the first xset, and after it the default child is never
                // absent.
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(DEFAULT$2);
            }
            target.set(xdefault);
        }
    }


    /**
     * Returns null when no initial element exists. It is independent of default and value.
     */
    public String getInitial()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // initial is looked up independently, so an item may have initial without value, or
            // the reverse.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(INITIAL$4,
                    0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }


    public org.apache.xmlbeans.XmlString xgetInitial()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(INITIAL$4,
                    0);
            return target;
        }
    }


    public boolean isSetInitial()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This is true for an empty <initial/> as well, since it counts elements and does not
            // look at their text.
            return get_store().count_elements(INITIAL$4) != 0;
        }
    }


    public void setInitial(String initial)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(INITIAL$4,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(INITIAL$4);
            }
            // A later setValue or setDefault does not touch this element, because each property
            // uses its own name.
            target.setStringValue(initial);
        }
    }


    public void xsetInitial(org.apache.xmlbeans.XmlString initial)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(INITIAL$4,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(INITIAL$4);
            }
            // Copies the content of the given XmlString, as xsetValue does.
            target.set(initial);
        }
    }


    /**
     * Removes only the first initial element. Check isSetInitial first.
     */
    public void unsetInitial()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(INITIAL$4, 0);
        }
    }


    /**
     * Returns the pattern text as stored. Nothing in this class compiles it or checks value
     * against it.
     */
    public String getRegexp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // The regexp child is found by name only, so its position relative to value or default
            // does not matter.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(REGEXP$6,
                    0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }


    public org.apache.xmlbeans.XmlString xgetRegexp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(REGEXP$6,
                    0);
            return target;
        }
    }


    public boolean isSetRegexp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(REGEXP$6) != 0;
        }
    }


    public void setRegexp(String regexp)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(REGEXP$6,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(REGEXP$6);
            }
            // The text is stored verbatim, so an invalid pattern raises no error at this point.
            target.setStringValue(regexp);
        }
    }


    public void xsetRegexp(org.apache.xmlbeans.XmlString regexp)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(REGEXP$6,
                    0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(REGEXP$6);
            }
            // The XmlString passed in is copied, not attached.
            target.set(regexp);
        }
    }


    public void unsetRegexp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes the first regexp child. If duplicates exist, the next one becomes the one
            // getRegexp returns.
            get_store().remove_element(REGEXP$6, 0);
        }
    }


    /**
     * Returns the first depends child itself, not a copy, so changes made through it edit this
     * item's document.
     */
    public Depends getDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Depends target = null;
            // The store hands back the child as its schema-typed object. The cast to Depends fails
            // with ClassCastException if that object is of another type.
            target = (Depends)get_store().find_element_user(DEPENDS$8, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }


    public boolean isSetDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This counts every depends child, including extra ones appended by addNewDepends.
            return get_store().count_elements(DEPENDS$8) != 0;
        }
    }


    /**
     * Copies the content of depends into the first depends element, which is created if missing.
     * The argument itself does not become part of this document.
     */
    public void setDepends(Depends depends)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Depends target = null;
            // Only the first depends child is targeted, even when addNewDepends has created more.
            target = (Depends)get_store().find_element_user(DEPENDS$8, 0);
            if (target == null)
            {
                target = (Depends)get_store().add_element_user(DEPENDS$8);
            }
            target.set(depends);
        }
    }


    /**
     * Always appends a new depends element, even when one exists. getDepends and setDepends still
     * see only the first.
     */
    public Depends addNewDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Depends target = null;
            // The new element is empty, and it is live, so it must be filled through the returned
            // object. setDepends would write to the first element instead.
            target = (Depends)get_store().add_element_user(DEPENDS$8);
            return target;
        }
    }


    /**
     * Removes only the first depends element. Check isSetDepends first.
     */
    public void unsetDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // When several depends children exist, repeated calls remove them front to back, one
            // per call.
            get_store().remove_element(DEPENDS$8, 0);
        }
    }

    /**
     * Gets the "maxlength" attribute
     */
    public int getMaxlength()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Attributes are looked up by name alone with no index, because an element can carry
            // at most one attribute of a given name.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(MAXLENGTH$10);
            if (target == null)
            {
                // Absence reads as 0, so maxlength="0" and a missing attribute give the same
                // result. isSetMaxlength tells them apart.
                return 0;
            }
            // getIntValue converts the attribute text, so maxlength="32" gives 32.
            return target.getIntValue();
        }
    }

    /**
     * Gets (as xml) the "maxlength" attribute
     */
    public org.apache.xmlbeans.XmlInt xgetMaxlength()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlInt target = null;
            target = (org.apache.xmlbeans.XmlInt)get_store().find_attribute_user(MAXLENGTH$10);
            return target;
        }
    }

    /**
     * True if has "maxlength" attribute
     */
    public boolean isSetMaxlength()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This uses the attribute lookup directly instead of a count, because an attribute
            // cannot repeat.
            return get_store().find_attribute_user(MAXLENGTH$10) != null;
        }
    }

    /**
     * Sets the "maxlength" attribute
     */
    public void setMaxlength(int maxlength)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(MAXLENGTH$10);
            // The find and the add happen under one monitor hold, so another thread synchronizing
            // on it cannot slip in between them.
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(MAXLENGTH$10);
            }
            // setMaxlength(32) writes maxlength="32", replacing any earlier value in place.
            target.setIntValue(maxlength);
        }
    }

    /**
     * Sets (as xml) the "maxlength" attribute
     */
    public void xsetMaxlength(org.apache.xmlbeans.XmlInt maxlength)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlInt target = null;
            target = (org.apache.xmlbeans.XmlInt)get_store().find_attribute_user(MAXLENGTH$10);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlInt)get_store().add_attribute_user(MAXLENGTH$10);
            }
            // The content of the XmlInt argument is copied into the attribute, and the argument
            // itself is not attached.
            target.set(maxlength);
        }
    }

    /**
     * Unsets the "maxlength" attribute
     */
    public void unsetMaxlength()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Afterwards getMaxlength reads 0 again and isSetMaxlength is false.
            get_store().remove_attribute(MAXLENGTH$10);
        }
    }

    /**
     * Gets the "browseable" attribute
     */
    public boolean getBrowseable()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(BROWSEABLE$12);
            if (target == null)
            {
                // Absence reads as false, the same as browseable="false". isSetBrowseable tells
                // the two apart.
                return false;
            }
            // getBooleanValue reads xs:boolean text, where "true" and "1" both give true, and
            // "false" and "0" give false.
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "browseable" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetBrowseable()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(BROWSEABLE$12);
            return target;
        }
    }

    /**
     * True if has "browseable" attribute
     */
    public boolean isSetBrowseable()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This is a presence test only, so it is true even when the attribute holds false.
            return get_store().find_attribute_user(BROWSEABLE$12) != null;
        }
    }

    /**
     * Sets the "browseable" attribute
     */
    public void setBrowseable(boolean browseable)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(BROWSEABLE$12);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(BROWSEABLE$12);
            }
            // setBrowseable(false) on an item without the attribute still adds it. isSetBrowseable
            // then becomes true, though getBrowseable reads false as before.
            target.setBooleanValue(browseable);
        }
    }

    /**
     * Sets (as xml) the "browseable" attribute
     */
    public void xsetBrowseable(org.apache.xmlbeans.XmlBoolean browseable)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(BROWSEABLE$12);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean)get_store().add_attribute_user(BROWSEABLE$12);
            }
            // The content of the XmlBoolean argument is copied, as in the other xset methods.
            target.set(browseable);
        }
    }

    /**
     * Unsets the "browseable" attribute
     */
    public void unsetBrowseable()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After removal, getBrowseable falls back to false and isSetBrowseable reports false.
            get_store().remove_attribute(BROWSEABLE$12);
        }
    }
}
