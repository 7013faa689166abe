package com.dalrevel.pinsafe.server.captcha;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to parse the XML descriptor files that define the font files.
 *
 */
public class FontConfigParser extends DefaultHandler
{

    /**
     * Set from the attributes of the fonts element. Every font element starts from a copy of these
     * values.
     */
    private FontAttributes defaultAttributes;
    /**
     * Attributes of the most recently started font element, read by loadFont when that element
     * ends.
     */
    private FontAttributes attributes;

    private File directory;

    private String element;

    private ArrayList<Font> fonts;

    private StringBuffer textBuffer;

    /**
     * Default constructor that constructs the fonts list.
     */
    public FontConfigParser()
    {
        fonts=new ArrayList<>();
    }

    @Override
    public void characters(char[] buf, int offset, int len) throws SAXException
    {
        String str = new String(buf, offset, len);

        if (textBuffer == null)
        {
            textBuffer = new StringBuffer(str);
        }
        else
        {
            textBuffer.append(str);
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        String data = "";

        if (textBuffer != null)
        {
            data = textBuffer.toString().trim();
        }

        // Only a font element holding plain text loads a font, because any nested end tag resets
        // element to "".
        if (element.equals("font"))
        {
            loadFont(data);
        }

        element = "";
        textBuffer = null;
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException
    {
        // Rethrows recoverable parse errors so they abort the parse instead of being ignored.
        throw e;
    }

    /**
     * Load the font of the given name.
     *
     * @param data The filename of the font.
     * @throws SAXException in case of an exception. Wraps exceptions
     */
    private void loadFont(String data) throws SAXException
    {
        try
        {
            // The font file is resolved against the descriptor's directory.
            File file = new File(directory, data);
            Font font;
            try (FileInputStream in = new FileInputStream(file))
            {
                font = Font.createFont(Font.TRUETYPE_FONT, in);
            }
            int style = 0;

            // The style values match Font.BOLD (1) and Font.ITALIC (2), so bold plus italic gives
            // 3, which is BOLD|ITALIC.
            if (attributes.bold)
            {
                style++;
            }

            if (attributes.italic)
            {
                style += 2;
            }

            // If no size attribute appears on either the fonts or the font element, the size stays
            // 0.
            font = font.deriveFont(style, attributes.size);
            fonts.add(font);
        }
        catch (FontFormatException | IOException e)
        {
            throw new SAXException(data, e);
        }
    }

    /**
     * Parses the given Reader as an XML document.
     * @param XMLData The XML document to parse.
     * @throws ParserConfigurationException in case of a nested exception
     * @throws SAXException in case of a nested exception
     * @throws IOException in case of a nested exception
     */
    private void parse(BufferedReader XMLData) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParserFactory sfactory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs.
        sfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = sfactory.newSAXParser();
        saxParser.parse(new InputSource(XMLData), this);

    }

    /**
     * Parses the XML configuration document referenced by the provided File.
     * Will load any referenced font resources. Any errors that occur while
     * parsing are thrown using a FontConfigParseException
     * @param path The File to read.
     * @return A List<Font> of Fonts extracted from the configuration descriptor.
     * @throws FontConfigParseException in case of a parse error
     */
    public List<Font> parse(File path) throws FontConfigParseException
    {

        try
        {
            directory = path.getParentFile();
            // Always decoded as UTF-8, whatever the XML declaration says.
            this.parse(new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8")));
            return fonts;
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new FontConfigParseException(path.getPath(), e);
        }
    }

    /**
     * Extract any font attributes available in the attrs Attributes collection.
     * @param attrs The Attributes collection to process.
     * @param attributes A FontAttributes container for the read attributes.
     * @return The FontAttributes passed in, including read attributes.
     */
    private FontAttributes processFontAttributes(Attributes attrs,
            FontAttributes attributes)
    {
        for (int x = 0; x < attrs.getLength(); x++)
        {
            if (attrs.getQName(x).equalsIgnoreCase("size"))
            {
                // Must be an integer. A value such as "12.5" is rejected with an exception.
                attributes.size = Integer.parseInt(attrs.getValue(x));
            }
            else if (attrs.getQName(x).equalsIgnoreCase("bold"))
            {
                // Any value other than "true", in any case, means false.
                attributes.bold = attrs.getValue(x).equalsIgnoreCase("true");
            }
            else if (attrs.getQName(x).equalsIgnoreCase("italic"))
            {
                attributes.italic = attrs.getValue(x).equalsIgnoreCase("true");
            }
        }

        return attributes;
    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
    {
        element = qName.toLowerCase();

        if (element.equals("fonts"))
        {
            if (attrs != null)
            {
                defaultAttributes = processFontAttributes(attrs, new FontAttributes());
            }
        }
        else if (element.equals("font"))
        {
            if (attrs != null)
            {
                // A font element must come after a fonts element has started, because
                // defaultAttributes is only set there.
                attributes = processFontAttributes(attrs, new FontAttributes(defaultAttributes.bold, defaultAttributes.italic, defaultAttributes.size));
            }
        }

        textBuffer = null;
    }

    /**
     * Internal class for holding font attributes.
     */
    private class FontAttributes
    {

        /**
         * Default to false, false and 0 when no attribute overrides them.
         */
        private boolean bold, italic;
        private float size;

        /**
         * Create a default set of font attributes.
         */
        public FontAttributes()
        {
        }

        /**
         * Create a copy of the provided attributes.
         * @param bold Set to true for a default bold font
         * @param italic Set to true for a default italic font
         * @param size The default size of a font
         */
        public FontAttributes(boolean bold, boolean italic, float size){
            
            this.bold = bold;
            this.italic = italic;
            this.size = size;
        }
    }
}
