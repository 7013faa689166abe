/*
 * XML Type:  groups
 * Namespace: http://dalrevel.com/xmlrepository
 * Java type: com.dalrevel.xmlrepository.Groups
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlrepository.impl;
/**
 * An XML groups(@http://dalrevel.com/xmlrepository).
 *
 * This is a complex type.
 */
public class GroupsImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlrepository.Groups
{
    private static final long serialVersionUID = 1L;
    
    public GroupsImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName GROUP$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlrepository", "group");
    
    
    /**
     * Gets a List of "group" elements
     */
    public java.util.List<java.lang.String> getGroupList()
    {
        final class GroupList extends java.util.AbstractList<java.lang.String>
        {
            @Override
            public java.lang.String get(int i)
                { return GroupsImpl.this.getGroupArray(i); }
            
            @Override
            public java.lang.String set(int i, java.lang.String o)
            {
                java.lang.String old = GroupsImpl.this.getGroupArray(i);
                GroupsImpl.this.setGroupArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, java.lang.String o)
                { GroupsImpl.this.insertGroup(i, o); }
            
            @Override
            public java.lang.String remove(int i)
            {
                java.lang.String old = GroupsImpl.this.getGroupArray(i);
                GroupsImpl.this.removeGroup(i);
                return old;
            }
            
            @Override
            public int size()
                { return GroupsImpl.this.sizeOfGroupArray(); }
            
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
    public java.lang.String[] getGroupArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<org.apache.xmlbeans.XmlToken> targetList = new java.util.ArrayList<org.apache.xmlbeans.XmlToken>();
            get_store().find_all_element_users(GROUP$0, targetList);
            java.lang.String[] result = new java.lang.String[targetList.size()];
            for (int i = 0, len = targetList.size() ; i < len ; i++)
                result[i] = ((org.apache.xmlbeans.SimpleValue)targetList.get(i)).getStringValue();
            return result;
        }
    }
    
    /**
     * Gets ith "group" element
     */
    public java.lang.String getGroupArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(GROUP$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) a List of "group" elements
     */
    public java.util.List<org.apache.xmlbeans.XmlToken> xgetGroupList()
    {
        final class GroupList extends java.util.AbstractList<org.apache.xmlbeans.XmlToken>
        {
            @Override
            public org.apache.xmlbeans.XmlToken get(int i)
                { return GroupsImpl.this.xgetGroupArray(i); }
            
            @Override
            public org.apache.xmlbeans.XmlToken set(int i, org.apache.xmlbeans.XmlToken o)
            {
                org.apache.xmlbeans.XmlToken old = GroupsImpl.this.xgetGroupArray(i);
                GroupsImpl.this.xsetGroupArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, org.apache.xmlbeans.XmlToken o)
                { GroupsImpl.this.insertNewGroup(i).set(o); }
            
            @Override
            public org.apache.xmlbeans.XmlToken remove(int i)
            {
                org.apache.xmlbeans.XmlToken old = GroupsImpl.this.xgetGroupArray(i);
                GroupsImpl.this.removeGroup(i);
                return old;
            }
            
            @Override
            public int size()
                { return GroupsImpl.this.sizeOfGroupArray(); }
            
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
    public org.apache.xmlbeans.XmlToken[] xgetGroupArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<org.apache.xmlbeans.XmlToken> targetList = new java.util.ArrayList<org.apache.xmlbeans.XmlToken>();
            get_store().find_all_element_users(GROUP$0, targetList);
            org.apache.xmlbeans.XmlToken[] result = new org.apache.xmlbeans.XmlToken[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets (as xml) ith "group" element
     */
    public org.apache.xmlbeans.XmlToken xgetGroupArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().find_element_user(GROUP$0, i);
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
     * Sets array of all "group" element
     */
    public void setGroupArray(java.lang.String[] groupArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(groupArray, GROUP$0);
        }
    }
    
    /**
     * Sets ith "group" element
     */
    public void setGroupArray(int i, java.lang.String group)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(GROUP$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(group);
        }
    }
    
    /**
     * Sets (as xml) array of all "group" element
     */
    public void xsetGroupArray(org.apache.xmlbeans.XmlToken[]groupArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(groupArray, GROUP$0);
        }
    }
    
    /**
     * Sets (as xml) ith "group" element
     */
    public void xsetGroupArray(int i, org.apache.xmlbeans.XmlToken group)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().find_element_user(GROUP$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(group);
        }
    }
    
    /**
     * Inserts the value as the ith "group" element
     */
    public void insertGroup(int i, java.lang.String group)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = 
                (org.apache.xmlbeans.SimpleValue)get_store().insert_element_user(GROUP$0, i);
            target.setStringValue(group);
        }
    }
    
    /**
     * Appends the value as the last "group" element
     */
    public void addGroup(java.lang.String group)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(GROUP$0);
            target.setStringValue(group);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "group" element
     */
    public org.apache.xmlbeans.XmlToken insertNewGroup(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().insert_element_user(GROUP$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "group" element
     */
    public org.apache.xmlbeans.XmlToken addNewGroup()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().add_element_user(GROUP$0);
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
}
