package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.captcha.FontConfigParseException;
import com.dalrevel.pinsafe.server.captcha.FontConfigParser;
import com.dalrevel.pinsafe.server.captcha.GlyphCache;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Builds a glyph cache from a font descriptor: every printable ASCII character of every font is
 * drawn in black on a transparent image.
 */
public class GlyphCacheBuilder
{
    /**
     * @param fontsXml The fonts descriptor (fonts.xml), font files are resolved beside it.
     * @return The glyph cache, one entry per font name.
     * @throws FontConfigParseException if the descriptor or a font cannot be read
     */
    public GlyphCache buildGlyphCache(File fontsXml) throws FontConfigParseException
    {
        GlyphCache cache = new GlyphCache();

        for (Font font : new FontConfigParser().parse(fontsXml))
        {
            BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D sg = scratch.createGraphics();
            FontMetrics metrics = sg.getFontMetrics(font);
            sg.dispose();
            int height = metrics.getAscent() + metrics.getDescent();

            for (char c = '!'; c <= '~'; c++)
            {
                // The cache names each glyph "font/c.png", so '/' cannot be stored
                if (c == '/' || !font.canDisplay(c))
                {
                    continue;
                }
                BufferedImage glyph = new BufferedImage(Math.max(1, metrics.charWidth(c)), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = glyph.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(font);
                g.setColor(Color.BLACK);
                g.drawString(String.valueOf(c), 0, metrics.getAscent());
                g.dispose();
                cache.addGlyph(font.getFontName(), c, glyph);
            }
        }

        return cache;
    }
}
