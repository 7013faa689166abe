/*
 * XML Type:  lookup
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.Lookup
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig;


/**
 * An XML lookup(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public interface Lookup extends com.dalrevel.xmlconfig.ItemBase
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Lookup.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").resolveHandle("lookupbeedtype");
    
    /**
     * Gets the "value" element
     */
    java.lang.String getValue();
    
    /**
     * Gets (as xml) the "value" element
     */
    org.apache.xmlbeans.XmlString xgetValue();
    
    /**
     * True if has "value" element
     */
    boolean isSetValue();
    
    /**
     * Sets the "value" element
     */
    void setValue(java.lang.String value);
    
    /**
     * Sets (as xml) the "value" element
     */
    void xsetValue(org.apache.xmlbeans.XmlString value);
    
    /**
     * Unsets the "value" element
     */
    void unsetValue();
    
    /**
     * Gets the "lookup" attribute
     */
    java.lang.String getLookup();
    
    /**
     * Gets (as xml) the "lookup" attribute
     */
    org.apache.xmlbeans.XmlString xgetLookup();
    
    /**
     * True if has "lookup" attribute
     */
    boolean isSetLookup();
    
    /**
     * Sets the "lookup" attribute
     */
    void setLookup(java.lang.String lookup);
    
    /**
     * Sets (as xml) the "lookup" attribute
     */
    void xsetLookup(org.apache.xmlbeans.XmlString lookup);
    
    /**
     * Unsets the "lookup" attribute
     */
    void unsetLookup();
    
    /**
     * Gets the "blank" attribute
     */
    java.lang.String getBlank();
    
    /**
     * Gets (as xml) the "blank" attribute
     */
    org.apache.xmlbeans.XmlString xgetBlank();
    
    /**
     * True if has "blank" attribute
     */
    boolean isSetBlank();
    
    /**
     * Sets the "blank" attribute
     */
    void setBlank(java.lang.String blank);
    
    /**
     * Sets (as xml) the "blank" attribute
     */
    void xsetBlank(org.apache.xmlbeans.XmlString blank);
    
    /**
     * Unsets the "blank" attribute
     */
    void unsetBlank();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlconfig.Lookup newInstance() {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlconfig.Lookup parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlconfig.Lookup parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.Lookup parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.Lookup parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.Lookup) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options ); }
        
        private Factory() { } // No instance of this class allowed
    }
}
