package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the user-defined language file and returns
 * a list of hash-mapped phrases used.
 */
public final class LanguageStore extends DefaultHandler implements ConfigurationListener {

    /**
     * Static state shared by every caller. configGroup is set only by the private constructor, so
     * the static getters and getPhrase do not force the singleton into existence.
     */
    private static ConfigurationGroup configGroup;
    private static String languageFilename = "";
    private static String locale = "";
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(LanguageStore.class);
    /**
     * Stays null until the first parse. Until then getPhrase falls back to the phrase identifier.
     * Each parse swaps in a new map, which is filled while parsing.
     */
    private static ConcurrentHashMap<String, String> phrases = null;

    /**
     * The holder idiom runs the constructor once, on the first call. That first call registers the
     * listener and the default language.
     */
    public static LanguageStore getInstance() {
        LOGGER.debugEntering();
        LOGGER.debugLeaving(Holder.instance);
        return Holder.instance;
    }

    public static String getLanguage() {
        LOGGER.debugEntering();
        LOGGER.debugLeaving(locale);
        return locale;
    }

    public static String getLanguageFilename() {
        LOGGER.debugEntering();
        LOGGER.debugLeaving(languageFilename);
        return languageFilename;
    }

    /**
     * Returns locale/name pairs from every .xml file in the language directory, joined by "|". For
     * example, two files give "en|English|de|Deutsch". A file that fails to parse, or lacks a
     * Language, LocalName or Locale element, is logged and skipped.
     */
    public static String getLanguages() {
        LOGGER.debugEntering();
        String langArray = "";
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        Document doc = null;
        for (File pathname : Arrays.asList((new File(PathStore.getPath("LanguagePath"))).listFiles())) {
            String filename = pathname.getName();
            if (pathname.isFile() && filename.endsWith(".xml")) {
                try {
                    dbf = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities or DTDs
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    db = dbf.newDocumentBuilder();
                    // Plain concatenation works because PathStore ends LanguagePath with a
                    // separator.
                    doc = db.parse(PathStore.getPath("LanguagePath") + filename);
                    NodeList list = doc.getElementsByTagName("Language");
                    String localName = ((Element) list.item(0)).getElementsByTagName("LocalName").item(0).getFirstChild().getNodeValue();
                    // This local deliberately shadows the static locale field, so listing
                    // languages never changes the active one.
                    String locale = ((Element) list.item(0)).getElementsByTagName("Locale").item(0).getFirstChild().getNodeValue();
                    // A file whose name or locale is empty adds nothing, so the pairs stay
                    // aligned.
                    if (localName.length() > 0 && locale.length() > 0) {
                        if (langArray.length() == 0) {
                            langArray = locale + "|" + localName;
                        } else {
                            langArray += "|" + locale + "|" + localName;
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.warn(exception);
                }
            }
        }
        LOGGER.debugLeaving(langArray);
        return langArray;
    }

    /**
     * Replaces %1, %2, … with the arguments in order, using toString(), or "null" for a null
     * argument. Arguments without a matching placeholder are dropped.
     */
    public static String getPhrase(String phraseId, Object... args) {
        String phraseValue = null;
        if (phrases != null && phrases.containsKey(phraseId)) {
            phraseValue = phrases.get(phraseId);
            if (phraseValue != null && phraseValue.length() > 0) {
                int n = 1;
                for (Object arg : args) {
                    String value;
                    if (arg == null) {
                        value = "null";
                    } else {
                        value = arg.toString();
                    }
                    // The replaceAll function treats certain symbols as special characters.
                    // We only want these to be literal strings, so we need to escape them.
                    value = value.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
                    phraseValue = phraseValue.replaceAll("%" + n + "(?![0-9])", value);
                    n++;
                }
            }
        }
        // An unknown identifier, an empty phrase or an unloaded store yields the identifier plus
        // the arguments. For example, ("X", 1, "a") gives "X, 1, a".
        if (phraseValue == null || phraseValue.length() == 0) {
            phraseValue = phraseId;
            for (Object arg : args) {
                phraseValue += ", " + arg;
            }
        }
        return phraseValue;
    }

    private String currentElement;
    private String phraseContents = "";
    private StringBuffer textBuffer;

    private String phraseID = "";

    /**
     * Private; reached only through Holder. Registers "en" as the default for the language
     * setting.
     */
    private LanguageStore() {
        LOGGER.debugEntering();
        configGroup = ConfigurationStore.getSection("server").getGroup("language");
        configGroup.addListener(this);
        configGroup.registerString("language", "en");
        LOGGER.debugLeaving();
    }

    /**
     * SAX method that is called to handle elements content
     *
     * @param ch     char[]
     * @param start  int
     * @param length int
     * @exception SAXException
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // The parser may deliver one element's text in several chunks, so they are accumulated
        // until endElement.
        LOGGER.debugEntering();
        String contents = new String(ch, start, length);
        if (textBuffer == null) {
            textBuffer = new StringBuffer(contents);
        } else {
            textBuffer.append(contents);
        }
        LOGGER.debugLeaving();
    }

    /**
     * SAX method that is called at the end of the file
     *
     * @exception SAXException
     */
    @Override
    public void endDocument() throws SAXException {
        LOGGER.debugEntering();
        LOGGER.debugLeaving();
    }

    /**
     * SAX method that is called when the parser hits a closing tag
     *
     * @param uri   java.lang.String
     * @param name  java.lang.String
     * @param qName java.lang.String
     * @exception SAXException
     */
    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        LOGGER.debugEntering();
        try {

            String text = "";
            if (textBuffer != null) {
                text = textBuffer.toString().trim();
            }

            // Tag names are lowercased in startElement, so matching ignores case. A content
            // element is stored under the last identifier seen, so each identifier must precede
            // its content.
            if (currentElement.equals("phraseidentifier")) {
                phraseID = text;
            } else if (currentElement.equals("phrasecontent")) {
                phraseContents = text;
                phrases.put(phraseID, phraseContents);
            }

            // Reset temp variables
            currentElement = "";
            textBuffer = null;

        } catch (Exception ex) {
            LOGGER.warn(ex);
        }
        LOGGER.debugLeaving();
    }

    /**
     * SAX method that is called during parsing when the XML file is not well formed
     *
     * @param exception the org.xml.sax.SAXParseException the exception for returning the error
     * @exception SAXParseException
     */
    @Override
    public void error(SAXParseException exception) throws SAXParseException {
        // Rethrowing turns recoverable parse errors into failures. parse then reports them with
        // the line number.
        LOGGER.debugEntering();
        LOGGER.debugLeaving();
        throw exception;
    }

    /**
     * Loads the specified language file
     */
    public boolean loadLanguageFile() {
        // Builds the file name from the configured locale. For example, "en" gives
        // <LanguagePath>language.en.xml. Returns false and logs on any failure. If the file cannot
        // be opened, the previous phrases stay in place.
        LOGGER.debugEntering();
        boolean loaded = false;
        try {
            locale = configGroup.getString("language");
            languageFilename = PathStore.getPath("LanguagePath") + "language." + locale + ".xml";
            try (FileInputStream is = new FileInputStream(new File(languageFilename));
                 InputStreamReader isReader = new InputStreamReader(is, "UTF8")) {
                parse(new BufferedReader(isReader));
            }
            loaded = true;
        } catch (Exception ex) {
            LOGGER.error("LOG_LANGUAGE_LOAD_FAILED", ex);
        }
        LOGGER.debugLeaving(loaded);
        return loaded;
    }

    /**
     * Take a buffer and parse it out
     *
     * @param reader the BufferedReader of the language file
     * @exception Exception
     */
    private void parse(BufferedReader reader) throws Exception {
        LOGGER.debugEntering(reader);
        if (reader == null) {
            LOGGER.debugLeaving();
            return;
        }
        // A fresh map per parse keeps phrases from a previously loaded language from lingering.
        phrases = new ConcurrentHashMap<String, String>();
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        try {
            // Do not resolve external entities or DTDs
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = saxFactory.newSAXParser();
            saxParser.parse(new InputSource(reader), this);
        } catch (SAXParseException spe) {
            String err = "Parsing error, line " + spe.getLineNumber() + ", uri " + spe.getSystemId() + spe.getMessage();
            throw new Exception(err);
        } catch (Throwable t) {
            LOGGER.warn(t);
            throw new Exception(t);
        }
        LOGGER.debugLeaving();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.dalrevel.pinsafe.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.config.ConfigurationGroup) This will refresh the localised language file being used by the server
     */
    public String reloadConfiguration(ConfigurationGroup group) {
        LOGGER.debugEntering(group);
        loadLanguageFile();
        LOGGER.debugLeaving();
        return null;
    }

    /**
     * SAX method that is called at the start of the file
     *
     * @exception SAXException
     */
    @Override
    public void startDocument() throws SAXException {
        LOGGER.debugEntering();
        LOGGER.debugLeaving();
    }

    /**
     * SAX method that is called when the parser hits an opening tag
     *
     * @param uri   java.lang.String
     * @param name  java.lang.String
     * @param qName java.lang.String
     * @exception SAXException
     */
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        LOGGER.debugEntering();
        currentElement = qName.toLowerCase();
        // reset the contents of the buffer
        textBuffer = null;
        LOGGER.debugLeaving();
    }

    /**
     * Renders the phrases as HTML lines. If nothing has been loaded, the null map ends in the
     * fallback message.
     */
    @Override
    public String toString() {
        LOGGER.debugEntering();
        String list = "";
        try {
            Enumeration<String> keys = phrases.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = phrases.get(key);
                list += "<b>" + key + "</b><br/>";
                list += value + "<br/>";
            }
        } catch (Exception e) {
            return "Could not retrieve Configuration Parameters.";
        }
        LOGGER.debugLeaving(list);
        return list;
    }

    /**
     * Class initialisation guarantees a single instance without explicit locking.
     */
    private static class Holder {
        private static LanguageStore instance = new LanguageStore();
    }
}
