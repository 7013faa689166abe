/*
 * Maps one schema type built on ItemBase that holds an optional value string and an optional
 * depends child of type Depends. As with the sibling config types, the type constant is resolved
 * once from the shared precompiled type system. Factory forwards that constant, along with the
 * caller's XML source and options, to the XMLBeans context type loader. A caller parses or creates
 * an instance through Factory, then checks isSetValue and isSetDepends before reading either part,
 * because either one may be missing.
 */
package com.dalrevel.xmlconfig;

public interface SecretItem extends ItemBase {
    /**
     * Interface constant, evaluated once when SecretItem is initialized. The type system is loaded
     * through this interface's class loader and the schema type is chosen by handle. Every Factory
     * method below passes this constant on.
     */
    org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType) org.apache.xmlbeans.XmlBeans.
            typeSystemForClassLoader(SecretItem.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").
            resolveHandle("secretitem8116type");

    /**
     * Returns value as a Java String; the XmlString form from xgetValue keeps schema typing for
     * validation.
     */
    java.lang.String getValue();

    org.apache.xmlbeans.XmlString xgetValue();

    /**
     * Only this call tells whether value is present, so check it before relying on getValue.
     */
    boolean isSetValue();

    /**
     * setValue takes a plain String, while xsetValue takes an XmlString; either one makes
     * isSetValue report true afterwards.
     */
    void setValue(java.lang.String value);

    void xsetValue(org.apache.xmlbeans.XmlString value);

    /**
     * Drops value from the XML; isSetValue reports false until a setter writes it again.
     */
    void unsetValue();

    /**
     * Gets the "depends" element
     */
    Depends getDepends();

    /**
     * True if has "depends" element
     */
    boolean isSetDepends();

    /**
     * Sets the "depends" element
     */
    void setDepends(Depends depends);

    /**
     * Appends and returns a new empty "depends" element
     */
    Depends addNewDepends();

    /**
     * Unsets the "depends" element
     */
    void unsetDepends();

    /**
     * Static factory for SecretItem. Its overloads cover string, file, URL, byte stream, character
     * reader, StAX, DOM and XMLBeans stream sources, each with and without XmlOptions.
     */
    final class Factory {
        public static SecretItem newInstance() {
            // Returns a new empty SecretItem; with null options the loader uses its defaults.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(SecretItem.type,
                    null);
        }

        public static SecretItem newInstance(org.apache.xmlbeans.XmlOptions options) {
            // The caller's options are handed to the loader unchanged when the new instance is
            // created.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(SecretItem.type,
                    options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static SecretItem parse(java.lang.String xmlAsString)
                throws org.apache.xmlbeans.XmlException {
            // Passing null here makes this the same call as the two-argument overload given null
            // options.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, SecretItem.type,
                    null);
        }

        public static SecretItem parse(java.lang.String xmlAsString,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, SecretItem.type,
                    options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static SecretItem parse(java.io.File file)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The loader reads the file itself, so failures to open or read it arrive as
            // IOException, separate from XmlException for bad XML.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, SecretItem.type, null);
        }

        public static SecretItem parse(java.io.File file,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, SecretItem.type,
                    options);
        }

        /**
         * @param u the url from which to load an xml document
         */
        public static SecretItem parse(java.net.URL u)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, SecretItem.type, null);
        }

        public static SecretItem parse(java.net.URL u,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, SecretItem.type,
                    options);
        }

        /**
         * @param is the stream from which to load an xml document
         */
        public static SecretItem parse(java.io.InputStream is)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Raw bytes are handed to the loader, which settles the character encoding while
            // parsing.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, SecretItem.type,
                    null);
        }

        public static SecretItem parse(java.io.InputStream is,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, SecretItem.type,
                    options);
        }

        /**
         * @param r the reader from which to load an xml document
         */
        public static SecretItem parse(java.io.Reader r)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Characters from the Reader are already decoded, so encoding is fixed by however the
            // caller built the Reader.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, SecretItem.type,
                    null);
        }

        public static SecretItem parse(java.io.Reader r,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, SecretItem.type,
                    options);
        }

        /**
         * @param sr the XMLStreamReader from which to load an xml document
         */
        public static SecretItem parse(javax.xml.stream.XMLStreamReader sr)
                throws org.apache.xmlbeans.XmlException {
            // Parses from a StAX reader the caller already holds; reading errors arrive as
            // XmlException.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, SecretItem.type,
                    null);
        }

        public static SecretItem parse(javax.xml.stream.XMLStreamReader sr,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, SecretItem.type,
                    options);
        }

        /**
         * @param node the Node from which to load an xml document
         */
        public static SecretItem parse(org.w3c.dom.Node node)
                throws org.apache.xmlbeans.XmlException {
            // Builds the instance from an existing DOM node rather than from text.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, SecretItem.type,
                    null);
        }

        public static SecretItem parse(org.w3c.dom.Node node,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, SecretItem.type,
                    options);
        }

        /**
         * @param xis the XMLInputSteam from which to load an xml document
         */
        public static SecretItem parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // The XMLBeans stream source may fail with XMLStreamException as well as XmlException.
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, SecretItem.type,
                    null);
        }

        public static SecretItem parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                       org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (SecretItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, SecretItem.type,
                    options);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Returns a stream wrapper that validates against SecretItem.type while events are
            // read; it does not build a SecretItem.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    SecretItem.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                                                                                org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    SecretItem.type, options);
        }

        private Factory() {
        } // No instance of this class allowed
    }
}
