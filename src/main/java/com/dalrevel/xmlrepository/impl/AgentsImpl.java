/*
 * XML Type:  agents
 * Namespace: http://dalrevel.com/xmlrepository
 * Java type: com.dalrevel.xmlrepository.Agents
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlrepository.impl;
/**
 * An XML agents(@http://dalrevel.com/xmlrepository).
 *
 * This is a complex type.
 */
public class AgentsImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlrepository.Agents
{
    private static final long serialVersionUID = 1L;
    
    public AgentsImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName AGENT$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlrepository", "agent");
    
    
    /**
     * Gets a List of "agent" elements
     */
    public java.util.List<java.lang.String> getAgentList()
    {
        final class AgentList extends java.util.AbstractList<java.lang.String>
        {
            @Override
            public java.lang.String get(int i)
                { return AgentsImpl.this.getAgentArray(i); }
            
            @Override
            public java.lang.String set(int i, java.lang.String o)
            {
                java.lang.String old = AgentsImpl.this.getAgentArray(i);
                AgentsImpl.this.setAgentArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, java.lang.String o)
                { AgentsImpl.this.insertAgent(i, o); }
            
            @Override
            public java.lang.String remove(int i)
            {
                java.lang.String old = AgentsImpl.this.getAgentArray(i);
                AgentsImpl.this.removeAgent(i);
                return old;
            }
            
            @Override
            public int size()
                { return AgentsImpl.this.sizeOfAgentArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new AgentList();
        }
    }
    
    /**
     * Gets array of all "agent" elements
     * @deprecated
     */
    @Deprecated
    public java.lang.String[] getAgentArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<org.apache.xmlbeans.XmlToken> targetList = new java.util.ArrayList<org.apache.xmlbeans.XmlToken>();
            get_store().find_all_element_users(AGENT$0, targetList);
            java.lang.String[] result = new java.lang.String[targetList.size()];
            for (int i = 0, len = targetList.size() ; i < len ; i++)
                result[i] = ((org.apache.xmlbeans.SimpleValue)targetList.get(i)).getStringValue();
            return result;
        }
    }
    
    /**
     * Gets ith "agent" element
     */
    public java.lang.String getAgentArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(AGENT$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) a List of "agent" elements
     */
    public java.util.List<org.apache.xmlbeans.XmlToken> xgetAgentList()
    {
        final class AgentList extends java.util.AbstractList<org.apache.xmlbeans.XmlToken>
        {
            @Override
            public org.apache.xmlbeans.XmlToken get(int i)
                { return AgentsImpl.this.xgetAgentArray(i); }
            
            @Override
            public org.apache.xmlbeans.XmlToken set(int i, org.apache.xmlbeans.XmlToken o)
            {
                org.apache.xmlbeans.XmlToken old = AgentsImpl.this.xgetAgentArray(i);
                AgentsImpl.this.xsetAgentArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, org.apache.xmlbeans.XmlToken o)
                { AgentsImpl.this.insertNewAgent(i).set(o); }
            
            @Override
            public org.apache.xmlbeans.XmlToken remove(int i)
            {
                org.apache.xmlbeans.XmlToken old = AgentsImpl.this.xgetAgentArray(i);
                AgentsImpl.this.removeAgent(i);
                return old;
            }
            
            @Override
            public int size()
                { return AgentsImpl.this.sizeOfAgentArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new AgentList();
        }
    }
    
    /**
     * Gets array of all "agent" elements
     * @deprecated
     */
    @Deprecated
    public org.apache.xmlbeans.XmlToken[] xgetAgentArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<org.apache.xmlbeans.XmlToken> targetList = new java.util.ArrayList<org.apache.xmlbeans.XmlToken>();
            get_store().find_all_element_users(AGENT$0, targetList);
            org.apache.xmlbeans.XmlToken[] result = new org.apache.xmlbeans.XmlToken[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets (as xml) ith "agent" element
     */
    public org.apache.xmlbeans.XmlToken xgetAgentArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().find_element_user(AGENT$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "agent" element
     */
    public int sizeOfAgentArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(AGENT$0);
        }
    }
    
    /**
     * Sets array of all "agent" element
     */
    public void setAgentArray(java.lang.String[] agentArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(agentArray, AGENT$0);
        }
    }
    
    /**
     * Sets ith "agent" element
     */
    public void setAgentArray(int i, java.lang.String agent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(AGENT$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(agent);
        }
    }
    
    /**
     * Sets (as xml) array of all "agent" element
     */
    public void xsetAgentArray(org.apache.xmlbeans.XmlToken[]agentArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            arraySetterHelper(agentArray, AGENT$0);
        }
    }
    
    /**
     * Sets (as xml) ith "agent" element
     */
    public void xsetAgentArray(int i, org.apache.xmlbeans.XmlToken agent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().find_element_user(AGENT$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(agent);
        }
    }
    
    /**
     * Inserts the value as the ith "agent" element
     */
    public void insertAgent(int i, java.lang.String agent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = 
                (org.apache.xmlbeans.SimpleValue)get_store().insert_element_user(AGENT$0, i);
            target.setStringValue(agent);
        }
    }
    
    /**
     * Appends the value as the last "agent" element
     */
    public void addAgent(java.lang.String agent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(AGENT$0);
            target.setStringValue(agent);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "agent" element
     */
    public org.apache.xmlbeans.XmlToken insertNewAgent(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().insert_element_user(AGENT$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "agent" element
     */
    public org.apache.xmlbeans.XmlToken addNewAgent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlToken target = null;
            target = (org.apache.xmlbeans.XmlToken)get_store().add_element_user(AGENT$0);
            return target;
        }
    }
    
    /**
     * Removes the ith "agent" element
     */
    public void removeAgent(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(AGENT$0, i);
        }
    }
}
