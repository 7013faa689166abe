/*
 * XML Type:  section
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.Section
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML section(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class SectionImpl extends com.dalrevel.xmlconfig.impl.ItemBaseImpl implements com.dalrevel.xmlconfig.Section
{
    private static final long serialVersionUID = 1L;
    
    public SectionImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName GROUP$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "group");
    private static final javax.xml.namespace.QName HIDDEN$2 = 
        new javax.xml.namespace.QName("", "hidden");
    
    
    /**
     * Gets a List of "group" elements
     */
    public java.util.List<com.dalrevel.xmlconfig.Group> getGroupList()
    {
        final class GroupList extends java.util.AbstractList<com.dalrevel.xmlconfig.Group>
        {
            @Override
            public com.dalrevel.xmlconfig.Group get(int i)
                { return SectionImpl.this.getGroupArray(i); }
            
            @Override
            public com.dalrevel.xmlconfig.Group set(int i, com.dalrevel.xmlconfig.Group o)
            {
                com.dalrevel.xmlconfig.Group old = SectionImpl.this.getGroupArray(i);
                SectionImpl.this.setGroupArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, com.dalrevel.xmlconfig.Group o)
                { SectionImpl.this.insertNewGroup(i).set(o); }
            
            @Override
            public com.dalrevel.xmlconfig.Group remove(int i)
            {
                com.dalrevel.xmlconfig.Group old = SectionImpl.this.getGroupArray(i);
                SectionImpl.this.removeGroup(i);
                return old;
            }
            
            @Override
            public int size()
                { return SectionImpl.this.sizeOfGroupArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new GroupList();
        }
    }
    
    /**
     * Gets array of all "group" elements
     * @deprecated
     */
    @Deprecated
    public com.dalrevel.xmlconfig.Group[] getGroupArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<com.dalrevel.xmlconfig.Group> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Group>();
            get_store().find_all_element_users(GROUP$0, targetList);
            com.dalrevel.xmlconfig.Group[] result = new com.dalrevel.xmlconfig.Group[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "group" element
     */
    public com.dalrevel.xmlconfig.Group getGroupArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Group target = null;
            target = (com.dalrevel.xmlconfig.Group)get_store().find_element_user(GROUP$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "group" element
     */
    public int sizeOfGroupArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(GROUP$0);
        }
    }
    
    /**
     * Sets array of all "group" element  WARNING: This method is not atomicaly synchronized.
     */
    public void setGroupArray(com.dalrevel.xmlconfig.Group[] groupArray)
    {
        check_orphaned();
        arraySetterHelper(groupArray, GROUP$0);
    }
    
    /**
     * Sets ith "group" element
     */
    public void setGroupArray(int i, com.dalrevel.xmlconfig.Group group)
    {
        generatedSetterHelperImpl(group, GROUP$0, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "group" element
     */
    public com.dalrevel.xmlconfig.Group insertNewGroup(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Group target = null;
            target = (com.dalrevel.xmlconfig.Group)get_store().insert_element_user(GROUP$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "group" element
     */
    public com.dalrevel.xmlconfig.Group addNewGroup()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Group target = null;
            target = (com.dalrevel.xmlconfig.Group)get_store().add_element_user(GROUP$0);
            return target;
        }
    }
    
    /**
     * Removes the ith "group" element
     */
    public void removeGroup(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(GROUP$0, i);
        }
    }
    
    /**
     * Gets the "hidden" attribute
     */
    public boolean getHidden()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(HIDDEN$2);
            if (target == null)
            {
                return false;
            }
            return target.getBooleanValue();
        }
    }
    
    /**
     * Gets (as xml) the "hidden" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetHidden()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(HIDDEN$2);
            return target;
        }
    }
    
    /**
     * True if has "hidden" attribute
     */
    public boolean isSetHidden()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().find_attribute_user(HIDDEN$2) != null;
        }
    }
    
    /**
     * Sets the "hidden" attribute
     */
    public void setHidden(boolean hidden)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(HIDDEN$2);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(HIDDEN$2);
            }
            target.setBooleanValue(hidden);
        }
    }
    
    /**
     * Sets (as xml) the "hidden" attribute
     */
    public void xsetHidden(org.apache.xmlbeans.XmlBoolean hidden)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(HIDDEN$2);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean)get_store().add_attribute_user(HIDDEN$2);
            }
            target.set(hidden);
        }
    }
    
    /**
     * Unsets the "hidden" attribute
     */
    public void unsetHidden()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_attribute(HIDDEN$2);
        }
    }
}
