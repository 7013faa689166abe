package com.dalrevel.pinsafe.server.captcha;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to parse the XML descriptor files that define the background files.
 *
 */
public class BackgroundConfigParser extends DefaultHandler
{

    /**
     * Never cleared, so a second parse(File) on the same instance appends to the list returned
     * earlier.
     */
    private List<BufferedImage> backgrounds;
    private File directory;
    /**
     * Lower-cased name of the element last started; reset to "" by every end tag.
     */
    private String element;

    private StringBuffer textBuffer;

    /**
     * Default constructor that constructs the backgrounds list.
     */
    public BackgroundConfigParser()
    {
        backgrounds=new ArrayList<>();
    }

    /**
     * SAX may split one text node across several calls, so the chunks are concatenated until the
     * element ends.
     */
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

        // After a nested child ends, element is "", so only a background element holding plain
        // text loads an image.
        if (element.equals("background"))
        {
            loadBackground(data);
        }

        element = "";
        textBuffer = null;
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException
    {
        // Rethrows recoverable parse errors, which DefaultHandler would otherwise ignore, so a
        // malformed descriptor aborts the whole parse.
        throw e;
    }

    /**
     * Loads the named background image. The scaleImage() method is called to
     * ensure that the resulting image is large enough to handle the
     * transformation passes used for the captcha.
     * @param data The filename of the image.
     * @throws SAXException on error
     */
    private void loadBackground(String data) throws SAXException
    {
        try
        {
            // The file name is resolved against the descriptor's own directory.
            File file = new File(directory, data);
            BufferedImage img = ImageIO.read(file);
            if (img == null)
            {
                throw new SAXException(data);
            }
            backgrounds.add(scaleImage(img));
        }
        catch (IOException e)
        {
            // The file name becomes the message, so the failing entry can be identified.
            throw new SAXException(data, e);
        }
    }

    /**
     * Parses the given Reader as an XML document.
     *
     * @param XMLData The reader to parse.
     * @throws ParserConfigurationException on error
     * @throws SAXException on error
     * @throws IOException  on error
     */
    private void parse(BufferedReader XMLData)
            throws ParserConfigurationException, SAXException, IOException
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
     * Parses the XML document referenced by file, loading the background
     * resources referenced within.
     *
     * @param path The descriptor file to read.
     * @return A List<BufferedImage> of the Images that define backgrounds.
     * @throws BackgroundConfigParseException on error
     */
    public List<BufferedImage> parse(File path) throws BackgroundConfigParseException
    {

        try
        {
            directory = path.getParentFile();
            // A character stream is passed, so the text is always decoded as UTF-8 and any
            // encoding in the XML declaration has no effect.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8")))
            {
                this.parse(reader);
            }
            return backgrounds;
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            // The descriptor path becomes the message, and the parser or I/O failure is kept as
            // the cause.
            throw new BackgroundConfigParseException(path.getPath(), e);
        }
    }

    /**
     * Checks if image height is at least 768 and width at least 1024.
     * This is the minimum size that the captcha image will be even when resized.
     * If image is too small the image is tiled to increase size to these requirements.
     *
     * @param image
     * @return The possibly tiled image.
     */
    private BufferedImage scaleImage(BufferedImage image)
    {
        if (image.getHeight() < 768 || image.getWidth() < 1024)
        {
            int ih = image.getHeight();
            int iw = image.getWidth();

            // The +1 always overshoots. For a 500x300 image, th = 768/300+1 = 3 and tw =
            // 1024/500+1 = 3, giving 1500x900. For a 384-high image, th = 3 gives 1152, not 768.
            int th = 768 / ih + 1; // tiles in height direction
            int tw = 1024 / iw + 1; // tiles in width direction

            int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
            BufferedImage tiled = new BufferedImage(tw * iw, th * ih, type);
            Graphics g = tiled.getGraphics();

            // Each tile is drawn unscaled at its grid offset, so the source repeats edge to edge.
            for (int x = 0; x < tw; x++)
            {
                for (int y = 0; y < th; y++)
                {
                    g.drawImage(image, x * iw, y * ih, null);
                }
            }

            g.dispose();
            image = tiled;
        }

        return image;
    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs) throws SAXException
    {
        // Lower-casing makes element matching case-insensitive. Clearing the buffer drops text
        // seen before this element.
        element = qName.toLowerCase();
        textBuffer = null;
    }

}
