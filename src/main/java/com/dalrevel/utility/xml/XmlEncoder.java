package com.dalrevel.utility.xml;

/**
 * Encodes text for use as XML element content or attribute values.
 */
public class XmlEncoder {

    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    /**
     * Escapes the characters &amp; &lt; &gt; &quot; and &apos;. Entity and character references
     * already in the text, and CDATA sections, are kept as they are, so encoding twice gives the
     * same text.
     *
     * @param text the text to encode, may be null.
     * @return the encoded text, "" for null.
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        int length = text.length();
        StringBuilder result = new StringBuilder(length + 16);
        int pos = 0;
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == '<' && text.startsWith(CDATA_START, pos)) {
                int end = text.indexOf(CDATA_END, pos + CDATA_START.length());
                if (end >= 0) {
                    end += CDATA_END.length();
                    result.append(text, pos, end);
                    pos = end;
                    continue;
                }
            }
            switch (c) {
            case '&':
                int ref = referenceEnd(text, pos);
                if (ref > 0) {
                    result.append(text, pos, ref);
                    pos = ref;
                    continue;
                }
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            case '\'':
                result.append("&apos;");
                break;
            default:
                result.append(c);
            }
            pos++;
        }
        return result.toString();
    }

    /**
     * @return the index after the reference (&amp;name; &amp;#123; &amp;#x1F;) starting at pos, or
     *         -1 if the ampersand does not start one.
     */
    private static int referenceEnd(String text, int pos) {
        int i = pos + 1;
        int length = text.length();
        if (i < length && text.charAt(i) == '#') {
            i++;
            boolean hex = (i < length) && text.charAt(i) == 'x';
            if (hex) {
                i++;
            }
            int start = i;
            while (i < length && (hex ? Character.digit(text.charAt(i), 16) >= 0
                                      : (text.charAt(i) >= '0' && text.charAt(i) <= '9'))) {
                i++;
            }
            if (i == start) {
                return -1;
            }
        } else {
            int start = i;
            while (i < length && (Character.isLetterOrDigit(text.charAt(i))
                    || (i > start && (text.charAt(i) == '.' || text.charAt(i) == '-' || text.charAt(i) == '_')))) {
                i++;
            }
            if (i == start || !Character.isLetter(text.charAt(start))) {
                return -1;
            }
        }
        return (i < length && text.charAt(i) == ';') ? i + 1 : -1;
    }
}
