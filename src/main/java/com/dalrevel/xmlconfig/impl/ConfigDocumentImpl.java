/*
 * An XML document type.
 * Localname: config
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.ConfigDocument
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * A document containing one config(@http://dalrevel.com/xmlconfig) element.
 *
 * This is a complex type.
 */
public class ConfigDocumentImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlconfig.ConfigDocument
{
    private static final long serialVersionUID = 1L;
    
    public ConfigDocumentImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName CONFIG$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "config");
    
    
    /**
     * Gets the "config" element
     */
    public com.dalrevel.xmlconfig.ConfigDocument.Config getConfig()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ConfigDocument.Config target = null;
            target = (com.dalrevel.xmlconfig.ConfigDocument.Config)get_store().find_element_user(CONFIG$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "config" element
     */
    public void setConfig(com.dalrevel.xmlconfig.ConfigDocument.Config config)
    {
        generatedSetterHelperImpl(config, CONFIG$0, 0, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_SINGLETON);
    }
    
    /**
     * Appends and returns a new empty "config" element
     */
    public com.dalrevel.xmlconfig.ConfigDocument.Config addNewConfig()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.ConfigDocument.Config target = null;
            target = (com.dalrevel.xmlconfig.ConfigDocument.Config)get_store().add_element_user(CONFIG$0);
            return target;
        }
    }
    /**
     * An XML config(@http://dalrevel.com/xmlconfig).
     *
     * This is a complex type.
     */
    public static class ConfigImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlconfig.ConfigDocument.Config
    {
        private static final long serialVersionUID = 1L;
        
        public ConfigImpl(org.apache.xmlbeans.SchemaType sType)
        {
            super(sType);
        }
        
        private static final javax.xml.namespace.QName SECTION$0 = 
            new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "section");
        
        
        /**
         * Gets a List of "section" elements
         */
        public java.util.List<com.dalrevel.xmlconfig.Section> getSectionList()
        {
            final class SectionList extends java.util.AbstractList<com.dalrevel.xmlconfig.Section>
            {
                @Override
                public com.dalrevel.xmlconfig.Section get(int i)
                    { return ConfigImpl.this.getSectionArray(i); }
                
                @Override
                public com.dalrevel.xmlconfig.Section set(int i, com.dalrevel.xmlconfig.Section o)
                {
                    com.dalrevel.xmlconfig.Section old = ConfigImpl.this.getSectionArray(i);
                    ConfigImpl.this.setSectionArray(i, o);
                    return old;
                }
                
                @Override
                public void add(int i, com.dalrevel.xmlconfig.Section o)
                    { ConfigImpl.this.insertNewSection(i).set(o); }
                
                @Override
                public com.dalrevel.xmlconfig.Section remove(int i)
                {
                    com.dalrevel.xmlconfig.Section old = ConfigImpl.this.getSectionArray(i);
                    ConfigImpl.this.removeSection(i);
                    return old;
                }
                
                @Override
                public int size()
                    { return ConfigImpl.this.sizeOfSectionArray(); }
                
            }
            
            synchronized (monitor())
            {
                check_orphaned();
                return new SectionList();
            }
        }
        
        /**
         * Gets array of all "section" elements
         * @deprecated
         */
        @Deprecated
        public com.dalrevel.xmlconfig.Section[] getSectionArray()
        {
            synchronized (monitor())
            {
                check_orphaned();
                java.util.List<com.dalrevel.xmlconfig.Section> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Section>();
                get_store().find_all_element_users(SECTION$0, targetList);
                com.dalrevel.xmlconfig.Section[] result = new com.dalrevel.xmlconfig.Section[targetList.size()];
                targetList.toArray(result);
                return result;
            }
        }
        
        /**
         * Gets ith "section" element
         */
        public com.dalrevel.xmlconfig.Section getSectionArray(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlconfig.Section target = null;
                target = (com.dalrevel.xmlconfig.Section)get_store().find_element_user(SECTION$0, i);
                if (target == null)
                {
                    throw new IndexOutOfBoundsException();
                }
                return target;
            }
        }
        
        /**
         * Returns number of "section" element
         */
        public int sizeOfSectionArray()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().count_elements(SECTION$0);
            }
        }
        
        /**
         * Sets array of all "section" element  WARNING: This method is not atomicaly synchronized.
         */
        public void setSectionArray(com.dalrevel.xmlconfig.Section[] sectionArray)
        {
            check_orphaned();
            arraySetterHelper(sectionArray, SECTION$0);
        }
        
        /**
         * Sets ith "section" element
         */
        public void setSectionArray(int i, com.dalrevel.xmlconfig.Section section)
        {
            generatedSetterHelperImpl(section, SECTION$0, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
        }
        
        /**
         * Inserts and returns a new empty value (as xml) as the ith "section" element
         */
        public com.dalrevel.xmlconfig.Section insertNewSection(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlconfig.Section target = null;
                target = (com.dalrevel.xmlconfig.Section)get_store().insert_element_user(SECTION$0, i);
                return target;
            }
        }
        
        /**
         * Appends and returns a new empty value (as xml) as the last "section" element
         */
        public com.dalrevel.xmlconfig.Section addNewSection()
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlconfig.Section target = null;
                target = (com.dalrevel.xmlconfig.Section)get_store().add_element_user(SECTION$0);
                return target;
            }
        }
        
        /**
         * Removes the ith "section" element
         */
        public void removeSection(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_element(SECTION$0, i);
            }
        }
    }
}
