/*
 * XML Type:  choice
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.Choice
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML choice(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class ChoiceImpl extends com.dalrevel.xmlconfig.impl.ItemBaseImpl implements com.dalrevel.xmlconfig.Choice
{
    private static final long serialVersionUID = 1L;
    
    public ChoiceImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName OPTION$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "option");
    
    
    /**
     * Gets a List of "option" elements
     */
    public java.util.List<com.dalrevel.xmlconfig.Choice.Option> getOptionList()
    {
        final class OptionList extends java.util.AbstractList<com.dalrevel.xmlconfig.Choice.Option>
        {
            @Override
            public com.dalrevel.xmlconfig.Choice.Option get(int i)
                { return ChoiceImpl.this.getOptionArray(i); }
            
            @Override
            public com.dalrevel.xmlconfig.Choice.Option set(int i, com.dalrevel.xmlconfig.Choice.Option o)
            {
                com.dalrevel.xmlconfig.Choice.Option old = ChoiceImpl.this.getOptionArray(i);
                ChoiceImpl.this.setOptionArray(i, o);
                return old;
            }
            
            @Override
            public void add(int i, com.dalrevel.xmlconfig.Choice.Option o)
                { ChoiceImpl.this.insertNewOption(i).set(o); }
            
            @Override
            public com.dalrevel.xmlconfig.Choice.Option remove(int i)
            {
                com.dalrevel.xmlconfig.Choice.Option old = ChoiceImpl.this.getOptionArray(i);
                ChoiceImpl.this.removeOption(i);
                return old;
            }
            
            @Override
            public int size()
                { return ChoiceImpl.this.sizeOfOptionArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new OptionList();
        }
    }
    
    /**
     * Gets array of all "option" elements
     * @deprecated
     */
    @Deprecated
    public com.dalrevel.xmlconfig.Choice.Option[] getOptionArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<com.dalrevel.xmlconfig.Choice.Option> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Choice.Option>();
            get_store().find_all_element_users(OPTION$0, targetList);
            com.dalrevel.xmlconfig.Choice.Option[] result = new com.dalrevel.xmlconfig.Choice.Option[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "option" element
     */
    public com.dalrevel.xmlconfig.Choice.Option getOptionArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Choice.Option target = null;
            target = (com.dalrevel.xmlconfig.Choice.Option)get_store().find_element_user(OPTION$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "option" element
     */
    public int sizeOfOptionArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(OPTION$0);
        }
    }
    
    /**
     * Sets array of all "option" element  WARNING: This method is not atomicaly synchronized.
     */
    public void setOptionArray(com.dalrevel.xmlconfig.Choice.Option[] optionArray)
    {
        check_orphaned();
        arraySetterHelper(optionArray, OPTION$0);
    }
    
    /**
     * Sets ith "option" element
     */
    public void setOptionArray(int i, com.dalrevel.xmlconfig.Choice.Option option)
    {
        generatedSetterHelperImpl(option, OPTION$0, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "option" element
     */
    public com.dalrevel.xmlconfig.Choice.Option insertNewOption(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Choice.Option target = null;
            target = (com.dalrevel.xmlconfig.Choice.Option)get_store().insert_element_user(OPTION$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "option" element
     */
    public com.dalrevel.xmlconfig.Choice.Option addNewOption()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Choice.Option target = null;
            target = (com.dalrevel.xmlconfig.Choice.Option)get_store().add_element_user(OPTION$0);
            return target;
        }
    }
    
    /**
     * Removes the ith "option" element
     */
    public void removeOption(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(OPTION$0, i);
        }
    }
    /**
     * An XML option(@http://dalrevel.com/xmlconfig).
     *
     * This is an atomic type that is a restriction of com.dalrevel.xmlconfig.Choice$Option.
     */
    public static class OptionImpl extends org.apache.xmlbeans.impl.values.JavaStringHolderEx implements com.dalrevel.xmlconfig.Choice.Option
    {
        private static final long serialVersionUID = 1L;
        
        public OptionImpl(org.apache.xmlbeans.SchemaType sType)
        {
            super(sType, true);
        }
        
        protected OptionImpl(org.apache.xmlbeans.SchemaType sType, boolean b)
        {
            super(sType, b);
        }
        
        private static final javax.xml.namespace.QName SELECTED$0 = 
            new javax.xml.namespace.QName("", "selected");
        private static final javax.xml.namespace.QName DISPLAYVALUE$2 = 
            new javax.xml.namespace.QName("", "displayValue");
        private static final javax.xml.namespace.QName GENERATED$4 = 
            new javax.xml.namespace.QName("", "generated");
        private static final javax.xml.namespace.QName DEFAULT$6 = 
            new javax.xml.namespace.QName("", "default");
        
        
        /**
         * Gets the "selected" attribute
         */
        public java.lang.String getSelected()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SELECTED$0);
                if (target == null)
                {
                    return null;
                }
                return target.getStringValue();
            }
        }
        
        /**
         * Gets (as xml) the "selected" attribute
         */
        public org.apache.xmlbeans.XmlString xgetSelected()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlString target = null;
                target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(SELECTED$0);
                return target;
            }
        }
        
        /**
         * True if has "selected" attribute
         */
        public boolean isSetSelected()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().find_attribute_user(SELECTED$0) != null;
            }
        }
        
        /**
         * Sets the "selected" attribute
         */
        public void setSelected(java.lang.String selected)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(SELECTED$0);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(SELECTED$0);
                }
                target.setStringValue(selected);
            }
        }
        
        /**
         * Sets (as xml) the "selected" attribute
         */
        public void xsetSelected(org.apache.xmlbeans.XmlString selected)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlString target = null;
                target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(SELECTED$0);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.XmlString)get_store().add_attribute_user(SELECTED$0);
                }
                target.set(selected);
            }
        }
        
        /**
         * Unsets the "selected" attribute
         */
        public void unsetSelected()
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_attribute(SELECTED$0);
            }
        }
        
        /**
         * Gets the "displayValue" attribute
         */
        public java.lang.String getDisplayValue()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(DISPLAYVALUE$2);
                if (target == null)
                {
                    return null;
                }
                return target.getStringValue();
            }
        }
        
        /**
         * Gets (as xml) the "displayValue" attribute
         */
        public org.apache.xmlbeans.XmlString xgetDisplayValue()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlString target = null;
                target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(DISPLAYVALUE$2);
                return target;
            }
        }
        
        /**
         * True if has "displayValue" attribute
         */
        public boolean isSetDisplayValue()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().find_attribute_user(DISPLAYVALUE$2) != null;
            }
        }
        
        /**
         * Sets the "displayValue" attribute
         */
        public void setDisplayValue(java.lang.String displayValue)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(DISPLAYVALUE$2);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(DISPLAYVALUE$2);
                }
                target.setStringValue(displayValue);
            }
        }
        
        /**
         * Sets (as xml) the "displayValue" attribute
         */
        public void xsetDisplayValue(org.apache.xmlbeans.XmlString displayValue)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlString target = null;
                target = (org.apache.xmlbeans.XmlString)get_store().find_attribute_user(DISPLAYVALUE$2);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.XmlString)get_store().add_attribute_user(DISPLAYVALUE$2);
                }
                target.set(displayValue);
            }
        }
        
        /**
         * Unsets the "displayValue" attribute
         */
        public void unsetDisplayValue()
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_attribute(DISPLAYVALUE$2);
            }
        }
        
        /**
         * Gets the "generated" attribute
         */
        public boolean getGenerated()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(GENERATED$4);
                if (target == null)
                {
                    return false;
                }
                return target.getBooleanValue();
            }
        }
        
        /**
         * Gets (as xml) the "generated" attribute
         */
        public org.apache.xmlbeans.XmlBoolean xgetGenerated()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlBoolean target = null;
                target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(GENERATED$4);
                return target;
            }
        }
        
        /**
         * True if has "generated" attribute
         */
        public boolean isSetGenerated()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().find_attribute_user(GENERATED$4) != null;
            }
        }
        
        /**
         * Sets the "generated" attribute
         */
        public void setGenerated(boolean generated)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(GENERATED$4);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(GENERATED$4);
                }
                target.setBooleanValue(generated);
            }
        }
        
        /**
         * Sets (as xml) the "generated" attribute
         */
        public void xsetGenerated(org.apache.xmlbeans.XmlBoolean generated)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlBoolean target = null;
                target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(GENERATED$4);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.XmlBoolean)get_store().add_attribute_user(GENERATED$4);
                }
                target.set(generated);
            }
        }
        
        /**
         * Unsets the "generated" attribute
         */
        public void unsetGenerated()
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_attribute(GENERATED$4);
            }
        }
        
        /**
         * Gets the "default" attribute
         */
        public boolean getDefault()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(DEFAULT$6);
                if (target == null)
                {
                    return false;
                }
                return target.getBooleanValue();
            }
        }
        
        /**
         * Gets (as xml) the "default" attribute
         */
        public org.apache.xmlbeans.XmlBoolean xgetDefault()
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlBoolean target = null;
                target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(DEFAULT$6);
                return target;
            }
        }
        
        /**
         * True if has "default" attribute
         */
        public boolean isSetDefault()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().find_attribute_user(DEFAULT$6) != null;
            }
        }
        
        /**
         * Sets the "default" attribute
         */
        public void setDefault(boolean xdefault)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.SimpleValue target = null;
                target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(DEFAULT$6);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(DEFAULT$6);
                }
                target.setBooleanValue(xdefault);
            }
        }
        
        /**
         * Sets (as xml) the "default" attribute
         */
        public void xsetDefault(org.apache.xmlbeans.XmlBoolean xdefault)
        {
            synchronized (monitor())
            {
                check_orphaned();
                org.apache.xmlbeans.XmlBoolean target = null;
                target = (org.apache.xmlbeans.XmlBoolean)get_store().find_attribute_user(DEFAULT$6);
                if (target == null)
                {
                    target = (org.apache.xmlbeans.XmlBoolean)get_store().add_attribute_user(DEFAULT$6);
                }
                target.set(xdefault);
            }
        }
        
        /**
         * Unsets the "default" attribute
         */
        public void unsetDefault()
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_attribute(DEFAULT$6);
            }
        }
    }
}
