/*
 * Declares a typed XMLBeans view of an element that holds a repeated list of group tokens, plus a
 * nested Factory that creates or parses instances of it. The schema type constant is resolved
 * once, at interface initialisation, from the type system reachable through this interface's class
 * loader. Every Factory method hands that constant to the context type loader, so results are
 * always bound to this type. Each accessor has a String form and an x-prefixed XmlToken form, the
 * latter exposing the schema-typed value.
 */
package com.dalrevel.xmlrepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface Groups extends XmlObject
{
    /**
     * Resolved by handle when the interface initialises; Factory relies on it for every call.
     */
    public static final org.apache.xmlbeans.SchemaType type = 
        (org.apache.xmlbeans.SchemaType)XmlBeans.typeSystemForClassLoader(
                Groups.class.getClassLoader(), 
                "schemaorg_apache_xmlbeans.system.sFBEEE679E182487C730840667BE0A969").resolveHandle(
                "groupse34ftype");

    /**
     * List form of the group values, beside the array form below for callers preferring
     * collections.
     */
    java.util.List<String> getGroupList();

    String[] getGroupArray();

    String getGroupArray(int i);

    /**
     * The same entries as XmlToken objects, for callers needing schema typing instead of plain
     * Strings.
     */
    java.util.List<XmlToken> xgetGroupList();

    XmlToken[] xgetGroupArray();

    XmlToken xgetGroupArray(int i);

    /**
     * Count of group entries; the indexed methods take positions within this count.
     */
    int sizeOfGroupArray();

    /**
     * Replaces every existing group with the given values.
     */
    void setGroupArray(String[] groupArray);

    void setGroupArray(int i, String group);

    /**
     * XmlToken counterpart of the whole-array setter.
     */
    void xsetGroupArray(XmlToken groupArray[]);

    void xsetGroupArray(int i, XmlToken group);

    /**
     * Inserts at position i, while addGroup below appends after the last entry.
     */
    void insertGroup(int i, String group);

    void addGroup(String group);

    /**
     * Creates an entry at position i and returns it for the caller to fill in; addNewGroup does
     * the same at the end.
     */
    XmlToken insertNewGroup(int i);

    XmlToken addNewGroup();

    /**
     * Removes the entry at position i; entries after it shift down one place.
     */
    void removeGroup(int i);

    /**
     * Static entry points for obtaining Groups instances. Each one-argument overload behaves like
     * its two-argument sibling called with null options, which keeps the loader's defaults.
     */
    public static final class Factory
    {
        public static com.dalrevel.xmlrepository.Groups newInstance()
        {
            // Builds a fresh instance of type without reading any input.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().newInstance(
                    type, null);
        }


        public static com.dalrevel.xmlrepository.Groups newInstance(
                XmlOptions options)
        {
            // options can change how the instance is created; null, as passed above, keeps the
            // defaults.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().newInstance(
                    type, options);
        }


        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlrepository.Groups parse(
                String xmlAsString) throws XmlException
        {
            // Parses the text as XML of this type; malformed input raises XmlException.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    xmlAsString, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                String xmlAsString, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    xmlAsString, type, options);
        }


        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlrepository.Groups parse(
                File file) throws XmlException, IOException
        {
            // File access can also fail with IOException, separate from the XmlException raised
            // for bad content.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    file, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                File file, XmlOptions options) throws XmlException,
                IOException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    file, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                URL u) throws XmlException, IOException
        {
            // The content behind the URL is loaded and parsed the same way as a file.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    u, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                URL u, XmlOptions options) throws XmlException, IOException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    u, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                InputStream is) throws XmlException, IOException
        {
            // Parses the XML bytes read from the stream.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    is, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                InputStream is, XmlOptions options) throws XmlException,
                IOException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    is, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                Reader r) throws XmlException, IOException
        {
            // Character input suits text that is already decoded.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    r, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                Reader r, XmlOptions options) throws XmlException, IOException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    r, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                XMLStreamReader sr) throws XmlException
        {
            // Reads from a StAX stream reader instead of raw text.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    sr, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                XMLStreamReader sr, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    sr, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                Node node) throws XmlException
        {
            // Builds the instance from an existing DOM node rather than serialized text.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    node, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                Node node, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    node, type, options);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                XMLInputStream xis) throws XmlException, XMLStreamException
        {
            // Parses from an XMLBeans XMLInputStream, which can also raise XMLStreamException.
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    xis, type, null);
        }


        public static com.dalrevel.xmlrepository.Groups parse(
                XMLInputStream xis, XmlOptions options) throws XmlException,
                XMLStreamException
        {
            return (com.dalrevel.xmlrepository.Groups)XmlBeans.getContextTypeLoader().parse(
                    xis, type, options);
        }


        public static XMLInputStream newValidatingXMLInputStream(
                XMLInputStream xis) throws XmlException, XMLStreamException
        {
            // Returns a wrapping stream that checks events against type as they are read, rather
            // than producing a Groups instance.
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(
                    xis, type, null);
        }


        public static XMLInputStream newValidatingXMLInputStream(
                XMLInputStream xis, XmlOptions options) throws XmlException,
                XMLStreamException
        {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(
                    xis, type, options);
        }


        /**
         * Private so that Factory is never instantiated; it only groups static methods.
         */
        private Factory()
        {
        }
    }
}
