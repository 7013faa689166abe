/*
 * XML Type:  listElementDef
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.ListElementDef
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig;


/**
 * An XML listElementDef(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public interface ListElementDef extends org.apache.xmlbeans.XmlObject
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(ListElementDef.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").resolveHandle("listelementdef2a5atype");
    
    /**
     * Gets a List of "boolean" elements
     */
    java.util.List<com.dalrevel.xmlconfig.BooleanListElementDef> getBooleanList();
    
    /**
     * Gets array of all "boolean" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.BooleanListElementDef[] getBooleanArray();
    
    /**
     * Gets ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElementDef getBooleanArray(int i);
    
    /**
     * Returns number of "boolean" element
     */
    int sizeOfBooleanArray();
    
    /**
     * Sets array of all "boolean" element
     */
    void setBooleanArray(com.dalrevel.xmlconfig.BooleanListElementDef[] xbooleanArray);
    
    /**
     * Sets ith "boolean" element
     */
    void setBooleanArray(int i, com.dalrevel.xmlconfig.BooleanListElementDef xboolean);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElementDef insertNewBoolean(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanListElementDef addNewBoolean();
    
    /**
     * Removes the ith "boolean" element
     */
    void removeBoolean(int i);
    
    /**
     * Gets a List of "long" elements
     */
    java.util.List<com.dalrevel.xmlconfig.LongListElementDef> getLongList();
    
    /**
     * Gets array of all "long" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.LongListElementDef[] getLongArray();
    
    /**
     * Gets ith "long" element
     */
    com.dalrevel.xmlconfig.LongListElementDef getLongArray(int i);
    
    /**
     * Returns number of "long" element
     */
    int sizeOfLongArray();
    
    /**
     * Sets array of all "long" element
     */
    void setLongArray(com.dalrevel.xmlconfig.LongListElementDef[] xlongArray);
    
    /**
     * Sets ith "long" element
     */
    void setLongArray(int i, com.dalrevel.xmlconfig.LongListElementDef xlong);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "long" element
     */
    com.dalrevel.xmlconfig.LongListElementDef insertNewLong(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "long" element
     */
    com.dalrevel.xmlconfig.LongListElementDef addNewLong();
    
    /**
     * Removes the ith "long" element
     */
    void removeLong(int i);
    
    /**
     * Gets a List of "string" elements
     */
    java.util.List<com.dalrevel.xmlconfig.StringListElementDef> getStringList();
    
    /**
     * Gets array of all "string" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.StringListElementDef[] getStringArray();
    
    /**
     * Gets ith "string" element
     */
    com.dalrevel.xmlconfig.StringListElementDef getStringArray(int i);
    
    /**
     * Returns number of "string" element
     */
    int sizeOfStringArray();
    
    /**
     * Sets array of all "string" element
     */
    void setStringArray(com.dalrevel.xmlconfig.StringListElementDef[] stringArray);
    
    /**
     * Sets ith "string" element
     */
    void setStringArray(int i, com.dalrevel.xmlconfig.StringListElementDef string);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "string" element
     */
    com.dalrevel.xmlconfig.StringListElementDef insertNewString(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "string" element
     */
    com.dalrevel.xmlconfig.StringListElementDef addNewString();
    
    /**
     * Removes the ith "string" element
     */
    void removeString(int i);
    
    /**
     * Gets a List of "secret" elements
     */
    java.util.List<com.dalrevel.xmlconfig.ItemBase> getSecretList();
    
    /**
     * Gets array of all "secret" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.ItemBase[] getSecretArray();
    
    /**
     * Gets ith "secret" element
     */
    com.dalrevel.xmlconfig.ItemBase getSecretArray(int i);
    
    /**
     * Returns number of "secret" element
     */
    int sizeOfSecretArray();
    
    /**
     * Sets array of all "secret" element
     */
    void setSecretArray(com.dalrevel.xmlconfig.ItemBase[] secretArray);
    
    /**
     * Sets ith "secret" element
     */
    void setSecretArray(int i, com.dalrevel.xmlconfig.ItemBase secret);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "secret" element
     */
    com.dalrevel.xmlconfig.ItemBase insertNewSecret(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "secret" element
     */
    com.dalrevel.xmlconfig.ItemBase addNewSecret();
    
    /**
     * Removes the ith "secret" element
     */
    void removeSecret(int i);
    
    /**
     * Gets a List of "encrypted" elements
     */
    java.util.List<com.dalrevel.xmlconfig.ItemBase> getEncryptedList();
    
    /**
     * Gets array of all "encrypted" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.ItemBase[] getEncryptedArray();
    
    /**
     * Gets ith "encrypted" element
     */
    com.dalrevel.xmlconfig.ItemBase getEncryptedArray(int i);
    
    /**
     * Returns number of "encrypted" element
     */
    int sizeOfEncryptedArray();
    
    /**
     * Sets array of all "encrypted" element
     */
    void setEncryptedArray(com.dalrevel.xmlconfig.ItemBase[] encryptedArray);
    
    /**
     * Sets ith "encrypted" element
     */
    void setEncryptedArray(int i, com.dalrevel.xmlconfig.ItemBase encrypted);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "encrypted" element
     */
    com.dalrevel.xmlconfig.ItemBase insertNewEncrypted(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "encrypted" element
     */
    com.dalrevel.xmlconfig.ItemBase addNewEncrypted();
    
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
    java.util.List<com.dalrevel.xmlconfig.MapListElementDef> getMapList();
    
    /**
     * Gets array of all "map" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.MapListElementDef[] getMapArray();
    
    /**
     * Gets ith "map" element
     */
    com.dalrevel.xmlconfig.MapListElementDef getMapArray(int i);
    
    /**
     * Returns number of "map" element
     */
    int sizeOfMapArray();
    
    /**
     * Sets array of all "map" element
     */
    void setMapArray(com.dalrevel.xmlconfig.MapListElementDef[] mapArray);
    
    /**
     * Sets ith "map" element
     */
    void setMapArray(int i, com.dalrevel.xmlconfig.MapListElementDef map);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "map" element
     */
    com.dalrevel.xmlconfig.MapListElementDef insertNewMap(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "map" element
     */
    com.dalrevel.xmlconfig.MapListElementDef addNewMap();
    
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
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlconfig.ListElementDef newInstance() {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlconfig.ListElementDef parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.ListElementDef parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.ListElementDef parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.ListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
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
