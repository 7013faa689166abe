package com.dalrevel.utility.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlEncoderTest {

    @Test
    void escapesMarkupAndQuotes() {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;", XmlEncoder.encode("a <b> & \"c\" 'd'"));
        assertEquals("", XmlEncoder.encode(null));
    }

    @Test
    void keepsReferencesAndCdataSoEncodingTwiceChangesNothing() {
        String once = XmlEncoder.encode("x < y & z");
        assertEquals(once, XmlEncoder.encode(once));
        assertEquals("&amp;&#65;&#x4a;&nbsp; &amp;#; &amp;1;", XmlEncoder.encode("&&#65;&#x4a;&nbsp; &#; &1;"));
        assertEquals("<![CDATA[a < b & c]]> &lt;", XmlEncoder.encode("<![CDATA[a < b & c]]> <"));
        // An unterminated CDATA start is ordinary text.
        assertEquals("&lt;![CDATA[x", XmlEncoder.encode("<![CDATA[x"));
    }

    @Test
    void elementTextAndAttributesAreEncoded() {
        Element element = new Element("User", "a&b", new String[][] { { "name", "<x>" } });
        assertEquals("<User name=\"&lt;x&gt;\">a&amp;b</User>", element.toString());
    }
}
