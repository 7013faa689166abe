/*
 * XML Type:  listElement
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.ListElement
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig;


/**
 * An XML listElement(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public interface ListElement extends org.apache.xmlbeans.XmlObject
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(ListElement.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").resolveHandle("listelemente4bftype");
    
    /**
     * Gets a List of "boolean" elements
     */
    java.util.List<com.dalrevel.xmlconfig.BooleanListElement> getBooleanList();
    
    /**
     * Gets array of all "boolean" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.BooleanListElement[] getBooleanArray();
    
    /**
     * Gets ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElement getBooleanArray(int i);
    
    /**
     * Returns number of "boolean" element
     */
    int sizeOfBooleanArray();
    
    /**
     * Sets array of all "boolean" element
     */
    void setBooleanArray(com.dalrevel.xmlconfig.BooleanListElement[] xbooleanArray);
    
    /**
     * Sets ith "boolean" element
     */
    void setBooleanArray(int i, com.dalrevel.xmlconfig.BooleanListElement xboolean);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElement insertNewBoolean(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElement addNewBoolean();
    
    /**
     * Removes the ith "boolean" element
     */
    void removeBoolean(int i);
    
    /**
     * Gets a List of "long" elements
     */
    java.util.List<com.dalrevel.xmlconfig.LongListElement> getLongList();
    
    /**
     * Gets array of all "long" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.LongListElement[] getLongArray();
    
    /**
     * Gets ith "long" element
     */
    com.dalrevel.xmlconfig.LongListElement getLongArray(int i);
    
    /**
     * Returns number of "long" element
     */
    int sizeOfLongArray();
    
    /**
     * Sets array of all "long" element
     */
    void setLongArray(com.dalrevel.xmlconfig.LongListElement[] xlongArray);
    
    /**
     * Sets ith "long" element
     */
    void setLongArray(int i, com.dalrevel.xmlconfig.LongListElement xlong);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "long" element
     */
    com.dalrevel.xmlconfig.LongListElement insertNewLong(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "long" element
     */
    com.dalrevel.xmlconfig.LongListElement addNewLong();
    
    /**
     * Removes the ith "long" element
     */
    void removeLong(int i);
    
    /**
     * Gets a List of "string" elements
     */
    java.util.List<com.dalrevel.xmlconfig.StringListElement> getStringList();
    
    /**
     * Gets array of all "string" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.StringListElement[] getStringArray();
    
    /**
     * Gets ith "string" element
     */
    com.dalrevel.xmlconfig.StringListElement getStringArray(int i);
    
    /**
     * Returns number of "string" element
     */
    int sizeOfStringArray();
    
    /**
     * Sets array of all "string" element
     */
    void setStringArray(com.dalrevel.xmlconfig.StringListElement[] stringArray);
    
    /**
     * Sets ith "string" element
     */
    void setStringArray(int i, com.dalrevel.xmlconfig.StringListElement string);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "string" element
     */
    com.dalrevel.xmlconfig.StringListElement insertNewString(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "string" element
     */
    com.dalrevel.xmlconfig.StringListElement addNewString();
    
    /**
     * Removes the ith "string" element
     */
    void removeString(int i);
    
    /**
     * Gets a List of "secret" elements
     */
    java.util.List<com.dalrevel.xmlconfig.StringListElement> getSecretList();
    
    /**
     * Gets array of all "secret" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.StringListElement[] getSecretArray();
    
    /**
     * Gets ith "secret" element
     */
    com.dalrevel.xmlconfig.StringListElement getSecretArray(int i);
    
    /**
     * Returns number of "secret" element
     */
    int sizeOfSecretArray();
    
    /**
     * Sets array of all "secret" element
     */
    void setSecretArray(com.dalrevel.xmlconfig.StringListElement[] secretArray);
    
    /**
     * Sets ith "secret" element
     */
    void setSecretArray(int i, com.dalrevel.xmlconfig.StringListElement secret);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "secret" element
     */
    com.dalrevel.xmlconfig.StringListElement insertNewSecret(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "secret" element
     */
    com.dalrevel.xmlconfig.StringListElement addNewSecret();
    
    /**
     * Removes the ith "secret" element
     */
    void removeSecret(int i);
    
    /**
     * Gets a List of "encrypted" elements
     */
    java.util.List<com.dalrevel.xmlconfig.StringListElement> getEncryptedList();
    
    /**
     * Gets array of all "encrypted" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.StringListElement[] getEncryptedArray();
    
    /**
     * Gets ith "encrypted" element
     */
    com.dalrevel.xmlconfig.StringListElement getEncryptedArray(int i);
    
    /**
     * Returns number of "encrypted" element
     */
    int sizeOfEncryptedArray();
    
    /**
     * Sets array of all "encrypted" element
     */
    void setEncryptedArray(com.dalrevel.xmlconfig.StringListElement[] encryptedArray);
    
    /**
     * Sets ith "encrypted" element
     */
    void setEncryptedArray(int i, com.dalrevel.xmlconfig.StringListElement encrypted);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "encrypted" element
     */
    com.dalrevel.xmlconfig.StringListElement insertNewEncrypted(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "encrypted" element
     */
    com.dalrevel.xmlconfig.StringListElement addNewEncrypted();
    
    /**
     * Removes the ith "encrypted" element
     */
    void removeEncrypted(int i);
    
    /**
     * Gets a List of "choice" elements
     */
    java.util.List<com.dalrevel.xmlconfig.Choice> getChoiceList();
    
    /**
     * Gets array of all "choice" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.Choice[] getChoiceArray();
    
    /**
     * Gets ith "choice" element
     */
    com.dalrevel.xmlconfig.Choice getChoiceArray(int i);
    
    /**
     * Returns number of "choice" element
     */
    int sizeOfChoiceArray();
    
    /**
     * Sets array of all "choice" element
     */
    void setChoiceArray(com.dalrevel.xmlconfig.Choice[] choiceArray);
    
    /**
     * Sets ith "choice" element
     */
    void setChoiceArray(int i, com.dalrevel.xmlconfig.Choice choice);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "choice" element
     */
    com.dalrevel.xmlconfig.Choice insertNewChoice(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "choice" element
     */
    com.dalrevel.xmlconfig.Choice addNewChoice();
    
    /**
     * Removes the ith "choice" element
     */
    void removeChoice(int i);
    
    /**
     * Gets a List of "map" elements
     */
    java.util.List<com.dalrevel.xmlconfig.MapListElement> getMapList();
    
    /**
     * Gets array of all "map" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.MapListElement[] getMapArray();
    
    /**
     * Gets ith "map" element
     */
    com.dalrevel.xmlconfig.MapListElement getMapArray(int i);
    
    /**
     * Returns number of "map" element
     */
    int sizeOfMapArray();
    
    /**
     * Sets array of all "map" element
     */
    void setMapArray(com.dalrevel.xmlconfig.MapListElement[] mapArray);
    
    /**
     * Sets ith "map" element
     */
    void setMapArray(int i, com.dalrevel.xmlconfig.MapListElement map);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "map" element
     */
    com.dalrevel.xmlconfig.MapListElement insertNewMap(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "map" element
     */
    com.dalrevel.xmlconfig.MapListElement addNewMap();
    
    /**
     * Removes the ith "map" element
     */
    void removeMap(int i);
    
    /**
     * Gets a List of "lookup" elements
     */
    java.util.List<com.dalrevel.xmlconfig.Lookup> getLookupList();
    
    /**
     * Gets array of all "lookup" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.Lookup[] getLookupArray();
    
    /**
     * Gets ith "lookup" element
     */
    com.dalrevel.xmlconfig.Lookup getLookupArray(int i);
    
    /**
     * Returns number of "lookup" element
     */
    int sizeOfLookupArray();
    
    /**
     * Sets array of all "lookup" element
     */
    void setLookupArray(com.dalrevel.xmlconfig.Lookup[] lookupArray);
    
    /**
     * Sets ith "lookup" element
     */
    void setLookupArray(int i, com.dalrevel.xmlconfig.Lookup lookup);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "lookup" element
     */
    com.dalrevel.xmlconfig.Lookup insertNewLookup(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "lookup" element
     */
    com.dalrevel.xmlconfig.Lookup addNewLookup();
    
    /**
     * Removes the ith "lookup" element
     */
    void removeLookup(int i);
    
    /**
     * Gets the "readonly" attribute
     */
    boolean getReadonly();
    
    /**
     * Gets (as xml) the "readonly" attribute
     */
    org.apache.xmlbeans.XmlBoolean xgetReadonly();
    
    /**
     * True if has "readonly" attribute
     */
    boolean isSetReadonly();
    
    /**
     * Sets the "readonly" attribute
     */
    void setReadonly(boolean readonly);
    
    /**
     * Sets (as xml) the "readonly" attribute
     */
    void xsetReadonly(org.apache.xmlbeans.XmlBoolean readonly);
    
    /**
     * Unsets the "readonly" attribute
     */
    void unsetReadonly();
    
    /**
     * Gets the "expanded" attribute
     */
    boolean getExpanded();
    
    /**
     * Gets (as xml) the "expanded" attribute
     */
    org.apache.xmlbeans.XmlBoolean xgetExpanded();
    
    /**
     * True if has "expanded" attribute
     */
    boolean isSetExpanded();
    
    /**
     * Sets the "expanded" attribute
     */
    void setExpanded(boolean expanded);
    
    /**
     * Sets (as xml) the "expanded" attribute
     */
    void xsetExpanded(org.apache.xmlbeans.XmlBoolean expanded);
    
    /**
     * Unsets the "expanded" attribute
     */
    void unsetExpanded();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlconfig.ListElement newInstance() {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlconfig.ListElement parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElement parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.ListElement parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.ListElement parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.ListElement) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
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
