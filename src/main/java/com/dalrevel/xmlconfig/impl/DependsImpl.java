/*
 * XML Type:  depends
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.Depends
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML depends(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class DependsImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlconfig.Depends
{
    private static final long serialVersionUID = 1L;
    
    public DependsImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    
}
