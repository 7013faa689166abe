package com.dalrevel.pinsafe.server.captcha;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Defines a cache for Glyph images.
 *
 */
public class GlyphCache
{

    public static final String CACHE = "glyph.zip";
    private static final String FORMAT = "png";

    /**
     * Font name to a map from character to glyph image.
     */
    private Map<String, Map<Character, BufferedImage>> cache;

    public GlyphCache()
    {
        // Initial map capacity of 18 fonts. The map still grows past this.
        this(18);
    }

    /**
     *
     * @param capacity Initial capacity of the glyph cache
     */
    public GlyphCache(int capacity)
    {
        cache = new HashMap<>(capacity);
    }

    /**
     * Stores an glyph in the cache.
     *
     * @param fontName
     * @param c
     * @param i
     */
    public void addGlyph(String fontName, char c, BufferedImage i)
    {
        // Creates the font's map on first use. A second glyph for the same character replaces the
        // first.
        getFontGlyphCache(fontName).put(c, i);
    }

    /**
     * Returns the number of fonts in the cache.
     * @return an integer value indicating a number of fonts
     */
    public int getFontCount()
    {
        return cache.size();
    }

    /**
     * Returns the glyph cache for the named font.
     *
     * @param fontName
     * @return A Map of glyphs for the named font
     */
    public Map<Character, BufferedImage> getFontGlyphCache(String fontName)
    {
        // Even a lookup creates and keeps an empty map, which raises getFontCount.
        Map<Character, BufferedImage> fontCache = cache.get(fontName);

        if (fontCache == null)
        {
            fontCache = new HashMap<>();
            cache.put(fontName, fontCache);
        }

        return fontCache;
    }

    /**
     * Returns a list of font names contained in this glyph cache.
     *
     * @return A List<String> of font names.
     */
    public List<String> getFontNames()
    {
        // Returns a copy, so changing the list does not change the cache.
        return new ArrayList<>(cache.keySet());
    }

    /**
     * Loads a glyph cache.
     *
     * @param file The File to load the cache from.
     * @throws java.io.IOException in case of a nested exception that occurs while reading
     */
    public void load(File file)
            throws IOException
    {
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file));
        try
        {
            ZipEntry entry;

            while ((entry = zipIn.getNextEntry()) != null)
            {
                // Entry names have the form "font/c.png", as written by save. The character is the
                // first character after the slash.
                String[] parts = entry.getName().split("/");
                // ImageIO reads only the current entry's data from the zip stream.
                addGlyph(parts[0], parts[1].charAt(0), ImageIO.read(zipIn));
            }
        }
        finally
        {
            zipIn.close();
        }
    }

    /**
     * Saves the glyph cache to a file.
     *
     * @param file The File to write to.
     * @throws java.io.IOException in case of a nested exception that occurs while writing
     */
    public void save(File file)
            throws IOException
    {
        CRC32 crc = new CRC32();
        // One buffer is reused for every glyph and reset before each write.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try
        {
            // PNG data is already compressed, so entries are stored uncompressed. Stored mode requires
            // the size and CRC to be set before putNextEntry.
            out.setMethod(ZipOutputStream.STORED);

            for (Entry<String, Map<Character, BufferedImage>> font : cache.entrySet())
            {
                for (Entry<Character, BufferedImage> glyph : font.getValue().entrySet())
                {
                    // Get the image data as a byte buffer.
                    buffer.reset();
                    ImageIO.write(glyph.getValue(), FORMAT, buffer);

                    byte[] bytes = buffer.toByteArray();

                    // Stored entries need their CRC and sizes set before writing.
                    crc.reset();
                    crc.update(bytes);

                    // This naming scheme must stay in step with the split on "/" in load.
                    ZipEntry entry = new ZipEntry(font.getKey() + "/" + glyph.getKey() + "." + FORMAT);
                    entry.setCompressedSize(bytes.length);
                    entry.setCrc(crc.getValue());
                    entry.setSize(bytes.length);

                    out.putNextEntry(entry);
                    out.write(bytes);
                    out.closeEntry();
                }
            }
        }
        finally
        {
            out.close();
        }
    }
}
