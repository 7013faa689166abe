package com.dalrevel.pinsafe.server.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.captcha.FontConfigParseException;
import com.dalrevel.pinsafe.server.captcha.GlyphCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlyphCacheBuilderTest {

    private static final File FONTS_XML = new File("src/main/webapp/WEB-INF/singleChannel/fonts/fonts.xml");

    private static boolean hasInk(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void buildsGlyphsOfTheShippedFontsThatSurviveTheCacheFile(@TempDir Path dir) throws Exception {
        GlyphCache cache = new GlyphCacheBuilder().buildGlyphCache(FONTS_XML);

        assertEquals(1, cache.getFontCount());
        Map<Character, BufferedImage> glyphs = cache.getFontGlyphCache(cache.getFontNames().get(0));
        for (char c = '0'; c <= '9'; c++) {
            assertNotNull(glyphs.get(c), "glyph " + c);
            assertTrue(hasInk(glyphs.get(c)), "glyph " + c + " is drawn");
        }
        assertTrue(glyphs.containsKey('A') && glyphs.containsKey('~'));
        assertFalse(glyphs.containsKey(' '));

        // the cache file names entries "font/c.png", so every built glyph must load back
        File zip = dir.resolve("glyph.zip").toFile();
        cache.save(zip);
        GlyphCache loaded = new GlyphCache();
        loaded.load(zip);
        assertEquals(glyphs.keySet(), loaded.getFontGlyphCache(cache.getFontNames().get(0)).keySet());
    }

    @Test
    void missingFontFileIsAParseError(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("fonts.xml");
        Files.write(xml, "<fonts size=\"20\"><font>none.ttf</font></fonts>".getBytes("UTF-8"));
        assertThrows(FontConfigParseException.class, () -> new GlyphCacheBuilder().buildGlyphCache(xml.toFile()));
    }
}
