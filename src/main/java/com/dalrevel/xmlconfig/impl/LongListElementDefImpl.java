/*
 * XML Type:  longListElementDef
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.LongListElementDef
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig.impl;
/**
 * An XML longListElementDef(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public class LongListElementDefImpl extends com.dalrevel.xmlconfig.impl.LongItemImpl implements com.dalrevel.xmlconfig.LongListElementDef
{
    private static final long serialVersionUID = 1L;
    
    public LongListElementDefImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    
}
