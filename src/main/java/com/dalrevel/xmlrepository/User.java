/*
 * XML Type:  user
 * Namespace: http://dalrevel.com/xmlrepository
 * Java type: com.dalrevel.xmlrepository.User
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlrepository;


/**
 * An XML user(@http://dalrevel.com/xmlrepository).
 *
 * This is a complex type.
 */
public interface User extends org.apache.xmlbeans.XmlObject
{
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(User.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sFBEEE679E182487C730840667BE0A969").resolveHandle("userfdc6type");
    
    /**
     * Gets the "username" element
     */
    java.lang.String getUsername();
    
    /**
     * Gets (as xml) the "username" element
     */
    org.apache.xmlbeans.XmlToken xgetUsername();
    
    /**
     * Sets the "username" element
     */
    void setUsername(java.lang.String username);
    
    /**
     * Sets (as xml) the "username" element
     */
    void xsetUsername(org.apache.xmlbeans.XmlToken username);
    
    /**
     * Gets the "first-name" element
     */
    java.lang.String getFirstName();
    
    /**
     * Gets (as xml) the "first-name" element
     */
    org.apache.xmlbeans.XmlToken xgetFirstName();
    
    /**
     * True if has "first-name" element
     */
    boolean isSetFirstName();
    
    /**
     * Sets the "first-name" element
     */
    void setFirstName(java.lang.String firstName);
    
    /**
     * Sets (as xml) the "first-name" element
     */
    void xsetFirstName(org.apache.xmlbeans.XmlToken firstName);
    
    /**
     * Unsets the "first-name" element
     */
    void unsetFirstName();
    
    /**
     * Gets the "last-name" element
     */
    java.lang.String getLastName();
    
    /**
     * Gets (as xml) the "last-name" element
     */
    org.apache.xmlbeans.XmlToken xgetLastName();
    
    /**
     * True if has "last-name" element
     */
    boolean isSetLastName();
    
    /**
     * Sets the "last-name" element
     */
    void setLastName(java.lang.String lastName);
    
    /**
     * Sets (as xml) the "last-name" element
     */
    void xsetLastName(org.apache.xmlbeans.XmlToken lastName);
    
    /**
     * Unsets the "last-name" element
     */
    void unsetLastName();
    
    /**
     * Gets the "email" element
     */
    java.lang.String getEmail();
    
    /**
     * Gets (as xml) the "email" element
     */
    org.apache.xmlbeans.XmlToken xgetEmail();
    
    /**
     * True if has "email" element
     */
    boolean isSetEmail();
    
    /**
     * Sets the "email" element
     */
    void setEmail(java.lang.String email);
    
    /**
     * Sets (as xml) the "email" element
     */
    void xsetEmail(org.apache.xmlbeans.XmlToken email);
    
    /**
     * Unsets the "email" element
     */
    void unsetEmail();
    
    /**
     * Gets the "phone" element
     */
    java.lang.String getPhone();
    
    /**
     * Gets (as xml) the "phone" element
     */
    org.apache.xmlbeans.XmlToken xgetPhone();
    
    /**
     * True if has "phone" element
     */
    boolean isSetPhone();
    
    /**
     * Sets the "phone" element
     */
    void setPhone(java.lang.String phone);
    
    /**
     * Sets (as xml) the "phone" element
     */
    void xsetPhone(org.apache.xmlbeans.XmlToken phone);
    
    /**
     * Unsets the "phone" element
     */
    void unsetPhone();
    
    /**
     * Gets the "custom" element
     */
    java.lang.String getCustom();
    
    /**
     * Gets (as xml) the "custom" element
     */
    org.apache.xmlbeans.XmlToken xgetCustom();
    
    /**
     * True if has "custom" element
     */
    boolean isSetCustom();
    
    /**
     * Sets the "custom" element
     */
    void setCustom(java.lang.String custom);
    
    /**
     * Sets (as xml) the "custom" element
     */
    void xsetCustom(org.apache.xmlbeans.XmlToken custom);
    
    /**
     * Unsets the "custom" element
     */
    void unsetCustom();
    
    /**
     * Gets the "password" element
     */
    java.lang.String getPassword();
    
    /**
     * Gets (as xml) the "password" element
     */
    org.apache.xmlbeans.XmlToken xgetPassword();
    
    /**
     * True if has "password" element
     */
    boolean isSetPassword();
    
    /**
     * Sets the "password" element
     */
    void setPassword(java.lang.String password);
    
    /**
     * Sets (as xml) the "password" element
     */
    void xsetPassword(org.apache.xmlbeans.XmlToken password);
    
    /**
     * Unsets the "password" element
     */
    void unsetPassword();
    
    /**
     * Gets the "pin" element
     */
    java.lang.String getPin();
    
    /**
     * Gets (as xml) the "pin" element
     */
    org.apache.xmlbeans.XmlToken xgetPin();
    
    /**
     * True if has "pin" element
     */
    boolean isSetPin();
    
    /**
     * Sets the "pin" element
     */
    void setPin(java.lang.String pin);
    
    /**
     * Sets (as xml) the "pin" element
     */
    void xsetPin(org.apache.xmlbeans.XmlToken pin);
    
    /**
     * Unsets the "pin" element
     */
    void unsetPin();
    
    /**
     * Gets the "groups" element
     */
    com.dalrevel.xmlrepository.Groups getGroups();
    
    /**
     * Sets the "groups" element
     */
    void setGroups(com.dalrevel.xmlrepository.Groups groups);
    
    /**
     * Appends and returns a new empty "groups" element
     */
    com.dalrevel.xmlrepository.Groups addNewGroups();
    
    /**
     * Gets the "agents" element
     */
    com.dalrevel.xmlrepository.Agents getAgents();
    
    /**
     * True if has "agents" element
     */
    boolean isSetAgents();
    
    /**
     * Sets the "agents" element
     */
    void setAgents(com.dalrevel.xmlrepository.Agents agents);
    
    /**
     * Appends and returns a new empty "agents" element
     */
    com.dalrevel.xmlrepository.Agents addNewAgents();
    
    /**
     * Unsets the "agents" element
     */
    void unsetAgents();
    
    /**
     * Gets the "expiryDate" element
     */
    java.lang.String getExpiryDate();
    
    /**
     * Gets (as xml) the "expiryDate" element
     */
    org.apache.xmlbeans.XmlToken xgetExpiryDate();
    
    /**
     * True if has "expiryDate" element
     */
    boolean isSetExpiryDate();
    
    /**
     * Sets the "expiryDate" element
     */
    void setExpiryDate(java.lang.String expiryDate);
    
    /**
     * Sets (as xml) the "expiryDate" element
     */
    void xsetExpiryDate(org.apache.xmlbeans.XmlToken expiryDate);
    
    /**
     * Unsets the "expiryDate" element
     */
    void unsetExpiryDate();
    
    /**
     * Gets the "disabled" element
     */
    boolean getDisabled();
    
    /**
     * Gets (as xml) the "disabled" element
     */
    org.apache.xmlbeans.XmlBoolean xgetDisabled();
    
    /**
     * True if has "disabled" element
     */
    boolean isSetDisabled();
    
    /**
     * Sets the "disabled" element
     */
    void setDisabled(boolean disabled);
    
    /**
     * Sets (as xml) the "disabled" element
     */
    void xsetDisabled(org.apache.xmlbeans.XmlBoolean disabled);
    
    /**
     * Unsets the "disabled" element
     */
    void unsetDisabled();
    
    /**
     * Gets the "custom2" element
     */
    java.lang.String getCustom2();
    
    /**
     * Gets (as xml) the "custom2" element
     */
    org.apache.xmlbeans.XmlToken xgetCustom2();
    
    /**
     * True if has "custom2" element
     */
    boolean isSetCustom2();
    
    /**
     * Sets the "custom2" element
     */
    void setCustom2(java.lang.String custom2);
    
    /**
     * Sets (as xml) the "custom2" element
     */
    void xsetCustom2(org.apache.xmlbeans.XmlToken custom2);
    
    /**
     * Unsets the "custom2" element
     */
    void unsetCustom2();
    
    /**
     * Gets the "custom3" element
     */
    java.lang.String getCustom3();
    
    /**
     * Gets (as xml) the "custom3" element
     */
    org.apache.xmlbeans.XmlToken xgetCustom3();
    
    /**
     * True if has "custom3" element
     */
    boolean isSetCustom3();
    
    /**
     * Sets the "custom3" element
     */
    void setCustom3(java.lang.String custom3);
    
    /**
     * Sets (as xml) the "custom3" element
     */
    void xsetCustom3(org.apache.xmlbeans.XmlToken custom3);
    
    /**
     * Unsets the "custom3" element
     */
    void unsetCustom3();
    
    /**
     * Gets the "custom4" element
     */
    java.lang.String getCustom4();
    
    /**
     * Gets (as xml) the "custom4" element
     */
    org.apache.xmlbeans.XmlToken xgetCustom4();
    
    /**
     * True if has "custom4" element
     */
    boolean isSetCustom4();
    
    /**
     * Sets the "custom4" element
     */
    void setCustom4(java.lang.String custom4);
    
    /**
     * Sets (as xml) the "custom4" element
     */
    void xsetCustom4(org.apache.xmlbeans.XmlToken custom4);
    
    /**
     * Unsets the "custom4" element
     */
    void unsetCustom4();
    
    /**
     * Gets the "custom5" element
     */
    java.lang.String getCustom5();
    
    /**
     * Gets (as xml) the "custom5" element
     */
    org.apache.xmlbeans.XmlToken xgetCustom5();
    
    /**
     * True if has "custom5" element
     */
    boolean isSetCustom5();
    
    /**
     * Sets the "custom5" element
     */
    void setCustom5(java.lang.String custom5);
    
    /**
     * Sets (as xml) the "custom5" element
     */
    void xsetCustom5(org.apache.xmlbeans.XmlToken custom5);
    
    /**
     * Unsets the "custom5" element
     */
    void unsetCustom5();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        public static com.dalrevel.xmlrepository.User newInstance() {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
        
        public static com.dalrevel.xmlrepository.User newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlrepository.User parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlrepository.User parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options ); }
        
        public static com.dalrevel.xmlrepository.User parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options ); }
        
        public static com.dalrevel.xmlrepository.User parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null ); }
        
        public static com.dalrevel.xmlrepository.User parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlrepository.User parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null ); }
        
        /** @deprecated {@link org.apache.xmlbeans.xml.stream.XMLInputStream} */
        @Deprecated
        public static com.dalrevel.xmlrepository.User parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.dalrevel.xmlrepository.User) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options ); }
        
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
