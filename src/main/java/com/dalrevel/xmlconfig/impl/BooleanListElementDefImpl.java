/*
 * XML Type:  booleanListElementDef
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.BooleanListElementDef
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML booleanListElementDef(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class BooleanListElementDefImpl extends com.dalrevel.xmlconfig.impl.BooleanItemImpl implements com.dalrevel.xmlconfig.BooleanListElementDef
{
    private static final long serialVersionUID = 1L;
    
    public BooleanListElementDefImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    
}
