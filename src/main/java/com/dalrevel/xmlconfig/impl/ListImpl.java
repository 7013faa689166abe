/*
 * XML Type:  list
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.List
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML list(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class ListImpl extends com.dalrevel.xmlconfig.impl.ItemBaseImpl implements com.dalrevel.xmlconfig.List
{
    private static final long serialVersionUID = 1L;
    
    public ListImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName ELEMENTDEF$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "element-def");
    private static final javax.xml.namespace.QName ELEMENT$2 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "element");
    private static final javax.xml.namespace.QName NAMEITEM$4 = 
        new javax.xml.namespace.QName("", "nameItem");
    
    
    /**
     * Gets the "element-def" element
     */
    public com.dalrevel.xmlconfig.ListElementDef getElementDef()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ListElementDef target = null;
            target = (com.dalrevel.xmlconfig.ListElementDef)get_store().find_element_user(ELEMENTDEF$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "element-def" element
     */
    public void setElementDef(com.dalrevel.xmlconfig.ListElementDef elementDef)
    {
        generatedSetterHelperImpl(elementDef, ELEMENTDEF$0, 0, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_SINGLETON);
    }
    
    /**
     * Appends and returns a new empty "element-def" element
     */
    public com.dalrevel.xmlconfig.ListElementDef addNewElementDef()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ListElementDef target = null;
            target = (com.dalrevel.xmlconfig.ListElementDef)get_store().add_element_user(ELEMENTDEF$0);
            return target;
        }
    }
    
    /**
     * Gets a List of "element" elements
     */
    public java.util.List<com.dalrevel.xmlconfig.ListElement> getElementList()
    {
        final class ElementList extends java.util.AbstractList<com.dalrevel.xmlconfig.ListElement>
        {
            @Override
            public com.dalrevel.xmlconfig.ListElement get(int i)
                { return ListImpl.this.getElementArray(i); }
            
            @Override
            public com.dalrevel.xmlconfig.ListElement set(int i, com.dalrevel.xmlconfig.ListElement o)
            {
                com.dalrevel.xmlconfig.ListElement old = ListImpl.this.getElementArray(i);
                ListImpl.this.setElementArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, com.dalrevel.xmlconfig.ListElement o)
                { ListImpl.this.insertNewElement(i).set(o); }
            
            @Override
            public com.dalrevel.xmlconfig.ListElement remove(int i)
            {
                com.dalrevel.xmlconfig.ListElement old = ListImpl.this.getElementArray(i);
                ListImpl.this.removeElement(i);
                return old;
            }
            
            @Override
            public int size()
                { return ListImpl.this.sizeOfElementArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new ElementList();
        }
    }
    
    /**
     * Gets array of all "element" elements
     * @deprecated
     */
    @Deprecated
    public com.dalrevel.xmlconfig.ListElement[] getElementArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<com.dalrevel.xmlconfig.ListElement> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.ListElement>();
            get_store().find_all_element_users(ELEMENT$2, targetList);
            com.dalrevel.xmlconfig.ListElement[] result = new com.dalrevel.xmlconfig.ListElement[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "element" element
     */
    public com.dalrevel.xmlconfig.ListElement getElementArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ListElement target = null;
            target = (com.dalrevel.xmlconfig.ListElement)get_store().find_element_user(ELEMENT$2, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "element" element
     */
    public int sizeOfElementArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(ELEMENT$2);
        }
    }
    
    /**
     * Sets array of all "element" element  WARNING: This method is not atomicaly synchronized.
     */
    public void setElementArray(com.dalrevel.xmlconfig.ListElement[] elementArray)
    {
        check_orphaned();
        arraySetterHelper(elementArray, ELEMENT$2);
    }
    
    /**
     * Sets ith "element" element
     */
    public void setElementArray(int i, com.dalrevel.xmlconfig.ListElement element)
    {
        generatedSetterHelperImpl(element, ELEMENT$2, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "element" element
     */
    public com.dalrevel.xmlconfig.ListElement insertNewElement(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ListElement target = null;
            target = (com.dalrevel.xmlconfig.ListElement)get_store().insert_element_user(ELEMENT$2, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "element" element
     */
    public com.dalrevel.xmlconfig.ListElement addNewElement()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ListElement target = null;
            target = (com.dalrevel.xmlconfig.ListElement)get_store().add_element_user(ELEMENT$2);
            return target;
        }
    }
    
    /**
     * Removes the ith "element" element
     */
    public void removeElement(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(ELEMENT$2, i);
        }
    }
    
    /**
     * Gets the "nameItem" attribute
     */
    public java.lang.String getNameItem()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(NAMEITEM$4);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "nameItem" attribute
     */
    public org.apache.xmlbeans.XmlString xgetNameItem()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(NAMEITEM$4);
            return target;
        }
    }
    
    /**
     * True if has "nameItem" attribute
     */
    public boolean isSetNameItem()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(NAMEITEM$4) != null;
        }
    }
    
    /**
     * Sets the "nameItem" attribute
     */
    public void setNameItem(java.lang.String nameItem)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(NAMEITEM$4);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(NAMEITEM$4);
            }
            target.setStringValue(nameItem);
        }
    }
    
    /**
     * Sets (as xml) the "nameItem" attribute
     */
    public void xsetNameItem(org.apache.xmlbeans.XmlString nameItem)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(NAMEITEM$4);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_attribute_user(NAMEITEM$4);
            }
            target.set(nameItem);
        }
    }
    
    /**
     * Unsets the "nameItem" attribute
     */
    public void unsetNameItem()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_attribute(NAMEITEM$4);
        }
    }
}
