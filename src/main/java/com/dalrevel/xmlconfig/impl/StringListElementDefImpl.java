/*
 * XML Type:  stringListElementDef
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.StringListElementDef
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML stringListElementDef(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class StringListElementDefImpl extends com.dalrevel.xmlconfig.impl.StringItemImpl implements com.dalrevel.xmlconfig.StringListElementDef
{
    private static final long serialVersionUID = 1L;
    
    public StringListElementDefImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    
}
