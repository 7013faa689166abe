/*
 * Declares a typed XMLBeans view of an element that holds a repeated list of agent tokens,
 * together with a nested Factory that creates or parses instances of it. The schema type constant
 * is resolved once, when the interface is initialised, from the type system found through this
 * interface's class loader. Every Factory method passes that constant to the context type loader,
 * so every result is bound to this one type. Accessors come in pairs: the plain ones work with
 * Java Strings, and the x-prefixed ones work with XmlToken objects that keep the schema-typed
 * value.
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

public interface Agents extends XmlObject
{
    /**
     * Looked up by handle during interface initialisation; Factory passes it to every call.
     */
    public static final org.apache.xmlbeans.SchemaType type = 
        (org.apache.xmlbeans.SchemaType)XmlBeans.typeSystemForClassLoader(
                Agents.class.getClassLoader(), 
                "schemaorg_apache_xmlbeans.system.sFBEEE679E182487C730840667BE0A969").resolveHandle(
                "agents9909type");

    /**
     * List form of the agent values, offered beside the array form for callers that want
     * collection access.
     */
    java.util.List<String> getAgentList();

    String[] getAgentArray();

    String getAgentArray(int i);

    /**
     * Same entries as XmlToken objects, for callers that need the schema type rather than a plain
     * String.
     */
    java.util.List<XmlToken> xgetAgentList();

    XmlToken[] xgetAgentArray();

    XmlToken xgetAgentArray(int i);

    /**
     * Number of agent entries; the indexed methods take positions within this count.
     */
    int sizeOfAgentArray();

    /**
     * Replaces the whole list of agents with the given values.
     */
    void setAgentArray(String[] agentArray);

    void setAgentArray(int i, String agent);

    /**
     * XmlToken counterpart of the whole-array setter.
     */
    void xsetAgentArray(XmlToken agentArray[]);

    void xsetAgentArray(int i, XmlToken agent);

    /**
     * Puts a value at position i, while addAgent below appends it after the last entry.
     */
    void insertAgent(int i, String agent);

    void addAgent(String agent);

    /**
     * Creates a new entry at position i and returns it so the caller can fill it in; addNewAgent
     * does the same at the end.
     */
    XmlToken insertNewAgent(int i);

    XmlToken addNewAgent();

    /**
     * Removes the entry at position i; later entries move down one position.
     */
    void removeAgent(int i);

    /**
     * Static entry points for getting Agents instances. Each one-argument overload matches its
     * two-argument sibling called with null options, which selects the loader's default behaviour.
     */
    public static final class Factory
    {
        public static com.dalrevel.xmlrepository.Agents newInstance()
        {
            // Builds a fresh instance of type; no input is read.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().newInstance(
                    type, null);
        }


        public static com.dalrevel.xmlrepository.Agents newInstance(XmlOptions options)
        {
            // options can change how the instance is created; null, as used above, keeps the
            // defaults.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().newInstance(
                    type, options);
        }


        /** @param xmlAsString the string value to parse */
        public static com.dalrevel.xmlrepository.Agents parse(
                String xmlAsString) throws XmlException
        {
            // Parses the text as XML of this type; malformed input raises XmlException.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    xmlAsString, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                String xmlAsString, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    xmlAsString, type, options);
        }


        /** @param file the file from which to load an xml document */
        public static com.dalrevel.xmlrepository.Agents parse(
                File file) throws XmlException, IOException
        {
            // Reading a file can also fail with IOException, apart from the XmlException raised
            // for bad content.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    file, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                File file, XmlOptions options) throws XmlException,
                IOException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    file, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                URL u) throws XmlException, IOException
        {
            // The content behind the URL is loaded and parsed the same way as a file.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    u, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                URL u, XmlOptions options) throws XmlException, IOException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    u, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                InputStream is) throws XmlException, IOException
        {
            // Parses the XML bytes read from the stream.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    is, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                InputStream is, XmlOptions options) throws XmlException,
                IOException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    is, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                Reader r) throws XmlException, IOException
        {
            // Character input suits text that has already been decoded.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    r, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                Reader r, XmlOptions options) throws XmlException, IOException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    r, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                XMLStreamReader sr) throws XmlException
        {
            // Reads from a StAX stream reader instead of raw text.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    sr, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                XMLStreamReader sr, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    sr, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                Node node) throws XmlException
        {
            // Builds the instance from an existing DOM node rather than from serialized text.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    node, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                Node node, XmlOptions options) throws XmlException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    node, type, options);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                XMLInputStream xis) throws XmlException, XMLStreamException
        {
            // Parses from an XMLBeans XMLInputStream, which can also raise XMLStreamException.
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    xis, type, null);
        }


        public static com.dalrevel.xmlrepository.Agents parse(
                XMLInputStream xis, XmlOptions options) throws XmlException,
                XMLStreamException
        {
            return (com.dalrevel.xmlrepository.Agents)XmlBeans.getContextTypeLoader().parse(
                    xis, type, options);
        }


        public static XMLInputStream newValidatingXMLInputStream(
                XMLInputStream xis) throws XmlException, XMLStreamException
        {
            // Returns a wrapping stream that checks events against type as they are read, rather
            // than producing an Agents instance.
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
         * Private so that Factory is never instantiated; it only groups the static methods.
         */
        private Factory()
        {
        }
    }
}
