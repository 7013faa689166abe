/*
 * Exposes one schema type built on ItemBase as an ordered, repeatable sequence of Group children
 * plus an optional hidden flag. Groups can be reached by index, as a List or as a whole array, and
 * can be replaced, inserted, appended or removed by position. The type constant comes from the
 * same precompiled type system as the sibling config types. Factory passes it to the XMLBeans
 * context type loader to create or parse Section instances.
 */
package com.dalrevel.xmlconfig;

public interface Section extends ItemBase {
    /**
     * Resolved once, when Section is initialized: the type system is found through this
     * interface's class loader and the type is picked by handle. Factory methods pass this
     * constant so their results are Sections.
     */
    org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType) org.apache.xmlbeans.XmlBeans.
            typeSystemForClassLoader(Section.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.sA49E9AFC0DCF1C561A1F0834F6B8BFFD").
            resolveHandle("section3066type");

    /**
     * List view of the Group children in document order; the array and indexed methods below reach
     * the same children.
     */
    java.util.List<Group> getGroupList();

    Group[] getGroupArray();

    /**
     * Indexes count document positions from zero, so with three groups present sizeOfGroupArray
     * returns 3 and the last one is getGroupArray(2).
     */
    Group getGroupArray(int i);

    int sizeOfGroupArray();

    /**
     * Replaces the whole Group sequence with the given array; the indexed overload below replaces
     * only the group at position i.
     */
    void setGroupArray(Group[] array);

    void setGroupArray(int i, Group group);

    /**
     * Places a new empty Group at position i, so with groups A and B, insertNewGroup(1) gives A,
     * new, B; addNewGroup appends at the end instead.
     */
    Group insertNewGroup(int i);

    Group addNewGroup();

    /**
     * Removing at i moves every later group down one place, so an index saved before the call may
     * then point at a different group.
     */
    void removeGroup(int i);

    /**
     * Hidden is a primitive boolean, so getHidden cannot express absence; isSetHidden tells
     * whether the flag is present at all.
     */
    boolean getHidden();

    org.apache.xmlbeans.XmlBoolean xgetHidden();

    boolean isSetHidden();

    void setHidden(boolean value);

    void xsetHidden(org.apache.xmlbeans.XmlBoolean value);

    /**
     * Removes the hidden flag from the XML; isSetHidden then reports false until setHidden or
     * xsetHidden writes it again.
     */
    void unsetHidden();

    /**
     * Static factory for Section. Each overload forwards to the context type loader with
     * Section.type and differs only in source and options.
     */
    final class Factory {
        public static Section newInstance() {
            // New empty Section with no Group children and no hidden flag set, built with the
            // loader's default options.
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(Section.type,
                    null);
        }

        public static Section newInstance(org.apache.xmlbeans.XmlOptions options) {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().newInstance(Section.type,
                    options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static Section parse(java.lang.String xmlAsString)
                throws org.apache.xmlbeans.XmlException {
            // One-argument parse forms pass null options, the same as calling the two-argument
            // form with null.
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, Section.type,
                    null);
        }

        public static Section parse(java.lang.String xmlAsString,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xmlAsString, Section.type,
                    options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static Section parse(java.io.File file)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // File, URL, stream and Reader overloads declare IOException because the loader reads
            // the source before parsing it.
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, Section.type, null);
        }

        public static Section parse(java.io.File file,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(file, Section.type,
                    options);
        }

        /**
         * @param u the url from which to load an xml document
         */
        public static Section parse(java.net.URL u)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, Section.type, null);
        }

        public static Section parse(java.net.URL u,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(u, Section.type,
                    options);
        }

        /**
         * @param is the stream from which to load an xml document
         */
        public static Section parse(java.io.InputStream is)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, Section.type,
                    null);
        }

        public static Section parse(java.io.InputStream is,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(is, Section.type,
                    options);
        }

        /**
         * @param r the reader from which to load an xml document
         */
        public static Section parse(java.io.Reader r)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, Section.type,
                    null);
        }

        public static Section parse(java.io.Reader r,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(r, Section.type,
                    options);
        }

        /**
         * @param sr the XMLStreamReader from which to load an xml document
         */
        public static Section parse(javax.xml.stream.XMLStreamReader sr)
                throws org.apache.xmlbeans.XmlException {
            // StAX and DOM sources are already open or built by the caller, so only XmlException
            // is declared.
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, Section.type,
                    null);
        }

        public static Section parse(javax.xml.stream.XMLStreamReader sr,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(sr, Section.type,
                    options);
        }

        /**
         * @param node the Node from which to load an xml document
         */
        public static Section parse(org.w3c.dom.Node node)
                throws org.apache.xmlbeans.XmlException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, Section.type,
                    null);
        }

        public static Section parse(org.w3c.dom.Node node,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(node, Section.type,
                    options);
        }

        /**
         * @param xis the XMLInputSteam from which to load an xml document
         */
        public static Section parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Accepts the XMLBeans stream type, so XMLStreamException can arise alongside
            // XmlException.
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, Section.type,
                    null);
        }

        public static Section parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                    org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Section) org.apache.xmlbeans.XmlBeans.
                    getContextTypeLoader().parse(xis, Section.type,
                    options);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Wraps the stream so that events read through it are validated against Section.type,
            // without building a Section.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    Section.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                                                                                                org.apache.xmlbeans.XmlOptions options)
                throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    Section.type, options);
        }

        private Factory() {
        } // No instance of this class allowed
    }
}
