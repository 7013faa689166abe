/*
 * XML Type:  group
 * Namespace: http://dalrevel.com/xmlconfig
 * Java type: com.dalrevel.xmlconfig.Group
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlconfig;


/**
 * An XML group(@http://dalrevel.com/xmlconfig).
 *
 * This is a complex type.
 */
public interface Group extends com.dalrevel.xmlconfig.ItemBase
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Group.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").resolveHandle("group4040type");
    
    /**
     * Gets a List of "boolean" elements
     */
    java.util.List<com.dalrevel.xmlconfig.BooleanItem> getBooleanList();
    
    /**
     * Gets array of all "boolean" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.BooleanItem[] getBooleanArray();
    
    /**
     * Gets ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanItem getBooleanArray(int i);
    
    /**
     * Returns number of "boolean" element
     */
    int sizeOfBooleanArray();
    
    /**
     * Sets array of all "boolean" element
     */
    void setBooleanArray(com.dalrevel.xmlconfig.BooleanItem[] xbooleanArray);
    
    /**
     * Sets ith "boolean" element
     */
    void setBooleanArray(int i, com.dalrevel.xmlconfig.BooleanItem xboolean);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanItem insertNewBoolean(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "boolean" element
     */
    com.dalrevel.xmlconfig.BooleanItem addNewBoolean();
    
    /**
     * Removes the ith "boolean" element
     */
    void removeBoolean(int i);
    
    /**
     * Gets a List of "long" elements
     */
    java.util.List<com.dalrevel.xmlconfig.LongItem> getLongList();
    
    /**
     * Gets array of all "long" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.LongItem[] getLongArray();
    
    /**
     * Gets ith "long" element
     */
    com.dalrevel.xmlconfig.LongItem getLongArray(int i);
    
    /**
     * Returns number of "long" element
     */
    int sizeOfLongArray();
    
    /**
     * Sets array of all "long" element
     */
    void setLongArray(com.dalrevel.xmlconfig.LongItem[] xlongArray);
    
    /**
     * Sets ith "long" element
     */
    void setLongArray(int i, com.dalrevel.xmlconfig.LongItem xlong);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "long" element
     */
    com.dalrevel.xmlconfig.LongItem insertNewLong(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "long" element
     */
    com.dalrevel.xmlconfig.LongItem addNewLong();
    
    /**
     * Removes the ith "long" element
     */
    void removeLong(int i);
    
    /**
     * Gets a List of "string" elements
     */
    java.util.List<com.dalrevel.xmlconfig.StringItem> getStringList();
    
    /**
     * Gets array of all "string" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.StringItem[] getStringArray();
    
    /**
     * Gets ith "string" element
     */
    com.dalrevel.xmlconfig.StringItem getStringArray(int i);
    
    /**
     * Returns number of "string" element
     */
    int sizeOfStringArray();
    
    /**
     * Sets array of all "string" element
     */
    void setStringArray(com.dalrevel.xmlconfig.StringItem[] stringArray);
    
    /**
     * Sets ith "string" element
     */
    void setStringArray(int i, com.dalrevel.xmlconfig.StringItem string);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "string" element
     */
    com.dalrevel.xmlconfig.StringItem insertNewString(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "string" element
     */
    com.dalrevel.xmlconfig.StringItem addNewString();
    
    /**
     * Removes the ith "string" element
     */
    void removeString(int i);
    
    /**
     * Gets a List of "secret" elements
     */
    java.util.List<com.dalrevel.xmlconfig.SecretItem> getSecretList();
    
    /**
     * Gets array of all "secret" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.SecretItem[] getSecretArray();
    
    /**
     * Gets ith "secret" element
     */
    com.dalrevel.xmlconfig.SecretItem getSecretArray(int i);
    
    /**
     * Returns number of "secret" element
     */
    int sizeOfSecretArray();
    
    /**
     * Sets array of all "secret" element
     */
    void setSecretArray(com.dalrevel.xmlconfig.SecretItem[] secretArray);
    
    /**
     * Sets ith "secret" element
     */
    void setSecretArray(int i, com.dalrevel.xmlconfig.SecretItem secret);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "secret" element
     */
    com.dalrevel.xmlconfig.SecretItem insertNewSecret(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "secret" element
     */
    com.dalrevel.xmlconfig.SecretItem addNewSecret();
    
    /**
     * Removes the ith "secret" element
     */
    void removeSecret(int i);
    
    /**
     * Gets a List of "encrypted" elements
     */
    java.util.List<com.dalrevel.xmlconfig.EncryptedItem> getEncryptedList();
    
    /**
     * Gets array of all "encrypted" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.EncryptedItem[] getEncryptedArray();
    
    /**
     * Gets ith "encrypted" element
     */
    com.dalrevel.xmlconfig.EncryptedItem getEncryptedArray(int i);
    
    /**
     * Returns number of "encrypted" element
     */
    int sizeOfEncryptedArray();
    
    /**
     * Sets array of all "encrypted" element
     */
    void setEncryptedArray(com.dalrevel.xmlconfig.EncryptedItem[] encryptedArray);
    
    /**
     * Sets ith "encrypted" element
     */
    void setEncryptedArray(int i, com.dalrevel.xmlconfig.EncryptedItem encrypted);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "encrypted" element
     */
    com.dalrevel.xmlconfig.EncryptedItem insertNewEncrypted(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "encrypted" element
     */
    com.dalrevel.xmlconfig.EncryptedItem addNewEncrypted();
    
    /**
     * Removes the ith "encrypted" element
     */
    void removeEncrypted(int i);
    
    /**
     * Gets a List of "list" elements
     */
    java.util.List<com.dalrevel.xmlconfig.List> getListList();
    
    /**
     * Gets array of all "list" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.List[] getListArray();
    
    /**
     * Gets ith "list" element
     */
    com.dalrevel.xmlconfig.List getListArray(int i);
    
    /**
     * Returns number of "list" element
     */
    int sizeOfListArray();
    
    /**
     * Sets array of all "list" element
     */
    void setListArray(com.dalrevel.xmlconfig.List[] listArray);
    
    /**
     * Sets ith "list" element
     */
    void setListArray(int i, com.dalrevel.xmlconfig.List list);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "list" element
     */
    com.dalrevel.xmlconfig.List insertNewList(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "list" element
     */
    com.dalrevel.xmlconfig.List addNewList();
    
    /**
     * Removes the ith "list" element
     */
    void removeList(int i);
    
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
     * Gets a List of "schedule" elements
     */
    java.util.List<com.dalrevel.xmlconfig.ScheduleItem> getScheduleList();
    
    /**
     * Gets array of all "schedule" elements
     * @deprecated
     */
    @Deprecated
    com.dalrevel.xmlconfig.ScheduleItem[] getScheduleArray();
    
    /**
     * Gets ith "schedule" element
     */
    com.dalrevel.xmlconfig.ScheduleItem getScheduleArray(int i);
    
    /**
     * Returns number of "schedule" element
     */
    int sizeOfScheduleArray();
    
    /**
     * Sets array of all "schedule" element
     */
    void setScheduleArray(com.dalrevel.xmlconfig.ScheduleItem[] scheduleArray);
    
    /**
     * Sets ith "schedule" element
     */
    void setScheduleArray(int i, com.dalrevel.xmlconfig.ScheduleItem schedule);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "schedule" element
     */
    com.dalrevel.xmlconfig.ScheduleItem insertNewSchedule(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "schedule" element
     */
    com.dalrevel.xmlconfig.ScheduleItem addNewSchedule();
    
    /**
     * Removes the ith "schedule" element
     */
    void removeSchedule(int i);
    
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
     * Gets the "hidden" attribute
     */
    boolean getHidden();
    
    /**
     * Gets (as xml) the "hidden" attribute
     */
    org.apache.xmlbeans.XmlBoolean xgetHidden();
    
    /**
     * True if has "hidden" attribute
     */
    boolean isSetHidden();
    
    /**
     * Sets the "hidden" attribute
     */
    void setHidden(boolean hidden);
    
    /**
     * Sets (as xml) the "hidden" attribute
     */
    void xsetHidden(org.apache.xmlbeans.XmlBoolean hidden);
    
    /**
     * Unsets the "hidden" attribute
     */
    void unsetHidden();
    
    /**
     * Gets the "generated" attribute
     */
    boolean getGenerated();
    
    /**
     * Gets (as xml) the "generated" attribute
     */
    org.apache.xmlbeans.XmlBoolean xgetGenerated();
    
    /**
     * True if has "generated" attribute
     */
    boolean isSetGenerated();
    
    /**
     * Sets the "generated" attribute
     */
    void setGenerated(boolean generated);
    
    /**
     * Sets (as xml) the "generated" attribute
     */
    void xsetGenerated(org.apache.xmlbeans.XmlBoolean generated);
    
    /**
     * Unsets the "generated" attribute
     */
    void unsetGenerated();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlconfig.Group newInstance() {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlconfig.Group newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlconfig.Group parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlconfig.Group parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlconfig.Group parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlconfig.Group parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlconfig.Group parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.Group parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlconfig.Group parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlconfig.Group) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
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
