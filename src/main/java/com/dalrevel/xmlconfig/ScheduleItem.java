/*
 * Gives Java access to one XML schema type built on ItemBase that has an optional value string and
 * a default string. The type constant is looked up once in the same precompiled type system as the
 * sibling config types. Every Factory method hands that constant, with the caller's source and
 * options, to the XMLBeans context type loader. Reading code should call isSetValue before it
 * relies on getValue, because value can be absent. Default has only get and set forms here.
 */
package com.dalrevel.xmlconfig;

public interface ScheduleItem extends ItemBase {
    /**
     * Resolved once, when the interface is initialized, by handle in the type system found through
     * this interface's class loader. Factory reuses this constant, so created and parsed objects
     * share this exact schema type.
     */
    org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType) org.apache.xmlbeans.XmlBeans.
            typeSystemForClassLoader(ScheduleItem.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").
            resolveHandle("scheduleitem54fdtype");

    /**
     * Returns value as a Java String; call isSetValue first to tell an absent value from a present
     * one.
     */
    java.lang.String getValue();

    /**
     * Typed form of value as an XmlString, for callers that need schema validation or access to
     * the XML node itself.
     */
    org.apache.xmlbeans.XmlString xgetValue();

    /**
     * Reports whether value is present in the XML at all; this check is what separates an absent
     * value from a present one.
     */
    boolean isSetValue();

    /**
     * Writes value from a Java String; xsetValue does the same from an XmlString, so a typed value
     * taken from another document can be copied across.
     */
    void setValue(java.lang.String value);

    void xsetValue(org.apache.xmlbeans.XmlString value);

    /**
     * Removes value from the XML; isSetValue then reports false until setValue or xsetValue adds
     * it back.
     */
    void unsetValue();

    /**
     * Default has no isSet or unset pair declared, so through this interface it can only be read
     * or overwritten, never removed.
     */
    java.lang.String getDefault();

    org.apache.xmlbeans.XmlString xgetDefault();

    void setDefault(java.lang.String value);

    void xsetDefault(org.apache.xmlbeans.XmlString value);

    /**
     * Static entry points for this type. Every overload forwards to the context type loader with
     * ScheduleItem.type; the variants differ only in the input source and in the XmlOptions passed
     * on.
     */
    final class Factory {
        /**
         * Creates a new empty instance of this type; null options means the loader's default
         * behaviour applies.
         */
        public static com.dalrevel.xmlconfig.ScheduleItem newInstance() {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        /**
         * Same as the no-argument form, but the caller's XmlOptions reach the loader and shape how
         * the new instance is set up.
         */
        public static com.dalrevel.xmlconfig.ScheduleItem newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.lang.String xmlAsString)
                throws org.apache.xmlbeans.XmlException {
            // The one-argument parse forms pass null options, so each behaves like its
            // two-argument partner called with null.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.lang.String xmlAsString,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.File file)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The loader opens and reads the file itself, which is why IOException is declared
            // along with XmlException.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, com.dalrevel.xmlconfig.ScheduleItem.type, null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.File file,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param u the url from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.net.URL u)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, com.dalrevel.xmlconfig.ScheduleItem.type, null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.net.URL u,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param is the stream from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.InputStream is)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The stream is read as raw XML bytes, so character encoding is settled while parsing
            // rather than by the caller.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.InputStream is,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param r the reader from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.Reader r)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // A Reader supplies characters that are already decoded, so any encoding named inside
            // the XML does not change how the input is read.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(java.io.Reader r,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param sr the XMLStreamReader from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(javax.xml.stream.XMLStreamReader sr)
                throws org.apache.xmlbeans.XmlException {
            // Parses from a StAX reader the caller supplies; only XmlException is declared because
            // the reader already exists.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(javax.xml.stream.XMLStreamReader sr,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param node the Node from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(org.w3c.dom.Node node)
                throws org.apache.xmlbeans.XmlException {
            // Builds the instance from an existing DOM node instead of from serialized text.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(org.w3c.dom.Node node,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        /**
         * @param xis the XMLInputSteam from which to load an xml document
         */
        public static com.dalrevel.xmlconfig.ScheduleItem parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Reads from the XMLBeans XMLInputStream type, so stream errors arrive as
            // XMLStreamException next to XmlException.
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, com.dalrevel.xmlconfig.ScheduleItem.type,
                    null);
        }

        public static com.dalrevel.xmlconfig.ScheduleItem parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                                                          org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (com.dalrevel.xmlconfig.ScheduleItem) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, com.dalrevel.xmlconfig.ScheduleItem.type,
                    options);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Wraps the given stream so the events read through it are validated against
            // ScheduleItem.type; no object is built.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.dalrevel.xmlconfig.ScheduleItem.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                                                                                org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.dalrevel.xmlconfig.ScheduleItem.type, options);
        }

        private Factory() {
        } // No instance of this class allowed
    }
}
