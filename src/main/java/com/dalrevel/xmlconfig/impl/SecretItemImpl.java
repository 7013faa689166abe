/*
 * XML Type:  secretItem
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.SecretItem
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML secretItem(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class SecretItemImpl extends com.dalrevel.xmlconfig.impl.ItemBaseImpl implements com.dalrevel.xmlconfig.SecretItem
{
    private static final long serialVersionUID = 1L;
    
    public SecretItemImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName VALUE$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "value");
    private static final javax.xml.namespace.QName DEPENDS$2 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "depends");
    
    
    /**
     * Gets the "value" element
     */
    public java.lang.String getValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(VALUE$0, 0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "value" element
     */
    public org.apache.xmlbeans.XmlString xgetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(VALUE$0, 0);
            return target;
        }
    }
    
    /**
     * True if has "value" element
     */
    public boolean isSetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(VALUE$0) != 0;
        }
    }
    
    /**
     * Sets the "value" element
     */
    public void setValue(java.lang.String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(VALUE$0, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(VALUE$0);
            }
            target.setStringValue(value);
        }
    }
    
    /**
     * Sets (as xml) the "value" element
     */
    public void xsetValue(org.apache.xmlbeans.XmlString value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(VALUE$0, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(VALUE$0);
            }
            target.set(value);
        }
    }
    
    /**
     * Unsets the "value" element
     */
    public void unsetValue()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(VALUE$0, 0);
        }
    }
    
    /**
     * Gets the "depends" element
     */
    public com.dalrevel.xmlconfig.Depends getDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Depends target = null;
            target = (com.dalrevel.xmlconfig.Depends)get_store().find_element_user(DEPENDS$2, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * True if has "depends" element
     */
    public boolean isSetDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(DEPENDS$2) != 0;
        }
    }
    
    /**
     * Sets the "depends" element
     */
    public void setDepends(com.dalrevel.xmlconfig.Depends depends)
    {
        generatedSetterHelperImpl(depends, DEPENDS$2, 0, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_SINGLETON);
    }
    
    /**
     * Appends and returns a new empty "depends" element
     */
    public com.dalrevel.xmlconfig.Depends addNewDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Depends target = null;
            target = (com.dalrevel.xmlconfig.Depends)get_store().add_element_user(DEPENDS$2);
            return target;
        }
    }
    
    /**
     * Unsets the "depends" element
     */
    public void unsetDepends()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(DEPENDS$2, 0);
        }
    }
}
