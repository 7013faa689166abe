/*
 * Binds one XML schema type to a Java view that adds a server string to everything it inherits
 * from StringListElementDef. The type constant is resolved once from a precompiled type system.
 * Every method of the nested Factory passes that same constant to the XMLBeans context type
 * loader, so each object it creates or parses carries this schema type. Callers get instances
 * through Factory, then read or write the server value either as a plain String or as an
 * XmlString.
 */
package com.dalrevel.xmlconfig;

public interface MapListElementDef extends StringListElementDef {
    /**
     * Interface fields are implicitly static and final, so this lookup runs once, when the
     * interface is first initialized. It loads the type system through this interface's own class
     * loader and then picks the schema type by its handle string. Both strings must match names
     * present in the compiled type system resources on that class path.
     */
    org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType) org.apache.xmlbeans.XmlBeans
            .typeSystemForClassLoader(MapListElementDef.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD")
            .resolveHandle("maplistelementdef5364type");

    /**
     * Returns server converted to a Java String; xgetServer below returns the XmlString form
     * instead, which keeps the schema typing and can be validated.
     */
    String getServer();

    org.apache.xmlbeans.XmlString xgetServer();

    /**
     * Unlike ScheduleItem's value, server has no isSet or unset pair declared here, so callers can
     * only overwrite it, through setServer or xsetServer.
     */
    void setServer(String server);

    void xsetServer(org.apache.xmlbeans.XmlString server);

    /**
     * Static factory for this type. The overloads differ only in the input they read and in
     * whether caller-supplied XmlOptions are passed on; each one-argument form passes null, so the
     * loader applies its defaults.
     */
    final class Factory {
        public static MapListElementDef newInstance() {
            // getContextTypeLoader resolves types through the current thread's context class
            // loader, and the cast relies on the loader returning an object of the type passed in.
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .newInstance(type, null);
        }

        public static MapListElementDef newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .newInstance(type, options);
        }

        /**
         * Parses the whole string as XML of this type; malformed input surfaces as XmlException.
         */
        public static MapListElementDef parse(String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, type, null);
        }

        public static MapListElementDef parse(String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, type, options);
        }

        /**
         * File, URL, InputStream and Reader sources also declare IOException, because the loader
         * must read from them before it can parse.
         */
        public static MapListElementDef parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(file, type, null);
        }

        public static MapListElementDef parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(file, type, options);
        }

        public static MapListElementDef parse(java.net.URL url) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(url, type, null);
        }

        public static MapListElementDef parse(java.net.URL url, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(url, type, options);
        }

        public static MapListElementDef parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(is, type, null);
        }

        public static MapListElementDef parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(is, type, options);
        }

        public static MapListElementDef parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(r, type, null);
        }

        public static MapListElementDef parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(r, type, options);
        }

        /**
         * This overload and the DOM Node ones take a source the caller has already opened or
         * built, so they declare only XmlException.
         */
        public static MapListElementDef parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(sr, type, null);
        }

        public static MapListElementDef parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(sr, type, options);
        }

        public static MapListElementDef parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(node, type, null);
        }

        public static MapListElementDef parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(node, type, options);
        }

        /**
         * XMLInputStream is the XMLBeans stream type, so these overloads can also raise
         * XMLStreamException while reading it.
         */
        public static MapListElementDef parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(xis, type, null);
        }

        public static MapListElementDef parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (MapListElementDef) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .parse(xis, type, options);
        }

        /**
         * Returns a wrapping stream rather than a parsed object; events pulled through it are
         * checked against this type as they pass.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .newValidatingXMLInputStream(xis, type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                    .newValidatingXMLInputStream(xis, type, options);
        }

        /**
         * A private constructor means Factory has no instances and only its static methods are
         * used.
         */
        private Factory() {
        }
    }
}
