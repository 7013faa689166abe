/*
 * XML Type:  list
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.List
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig;


/**
 * An XML list(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public interface List extends com.dalrevel.xmlconfig.ItemBase
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(List.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").resolveHandle("list1551type");
    
    /**
     * Gets the "element-def" element
     */
    com.dalrevel.xmlconfig.ListElementDef getElementDef();
    
    /**
     * Sets the "element-def" element
     */
    void setElementDef(com.dalrevel.xmlconfig.ListElementDef elementDef);
    
    /**
     * Appends and returns a new empty "element-def" element
     */
    com.dalrevel.xmlconfig.ListElementDef addNewElementDef();
    
    /**
     * Gets a List of "element" elements
     */
    java.util.List<com.dalrevel.xmlconfig.ListElement> getElementList();
    
    /**
     * Gets array of all "element" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.ListElement[] getElementArray();
    
    /**
     * Gets ith "element" element
     */
    com.dalrevel.xmlconfig.ListElement getElementArray(int i);
    
    /**
     * Returns number of "element" element
     */
    int sizeOfElementArray();
    
    /**
     * Sets array of all "element" element
     */
    void setElementArray(com.dalrevel.xmlconfig.ListElement[] elementArray);
    
    /**
     * Sets ith "element" element
     */
    void setElementArray(int i, com.dalrevel.xmlconfig.ListElement element);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "element" element
     */
    com.dalrevel.xmlconfig.ListElement insertNewElement(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "element" element
     */
    com.dalrevel.xmlconfig.ListElement addNewElement();
    
    /**
     * Removes the ith "element" element
     */
    void removeElement(int i);
    
    /**
     * Gets the "nameItem" attribute
     */
    java.lang.String getNameItem();
    
    /**
     * Gets (as xml) the "nameItem" attribute
     */
    org.apache.xmlbeans.XmlString xgetNameItem();
    
    /**
     * True if has "nameItem" attribute
     */
    boolean isSetNameItem();
    
    /**
     * Sets the "nameItem" attribute
     */
    void setNameItem(java.lang.String nameItem);
    
    /**
     * Sets (as xml) the "nameItem" attribute
     */
    void xsetNameItem(org.apache.xmlbeans.XmlString nameItem);
    
    /**
     * Unsets the "nameItem" attribute
     */
    void unsetNameItem();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlconfig.List newInstance() {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlconfig.List newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlconfig.List parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlconfig.List parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlconfig.List parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlconfig.List parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlconfig.List parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.List parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.List parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.List) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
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
