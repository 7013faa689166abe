package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handles loading the language XML and reading it back out again.
 * Each language is in the language folder. The phrases are read from
 * the console file (console.<language>.xml) and
 * the error messages file (errors.<language>.xml),
 * and a combined working copy is written as language.<language>.xml.
 * 
 */
public final class LanguageStore extends DefaultHandler implements ConfigurationListener {
	/**
	 * Lazy, thread-safe singleton; class initialization creates the instance on first call to
	 * getInstance.
	 */
	private static class Holder {
		private static LanguageStore instance = new LanguageStore();
	}

	private final static PINsafeLogger LOGGER = PINsafeLogger.getLogger(LanguageStore.class);
	
	private final static String NAME_CONSOLE = "console";
	private final static String NAME_ERRORS = "errors";
	private final static String NAME_WORKING = "language";

	private final static String DEFAULT_LANGUAGE = "en";

	/**
	 * Creates a basic language file template that the loaded phrases are added to.
	 */
	private static Element blankLanguageElement() {
		// The "generated" attribute is the current time, so every rewrite of the working copy
		// differs even when the phrases are the same.
		final Element languageFile =
			new Element(
				"dataroot",
				new String[][] {
					new String[] { "xmlns:od", "urn:schemas-cylalor-com:languagedata" },
					new String[] { "generated", new Date().toString() }
				})
				.addContent(
					new Element("Language")
						.addContent(new Element("LocalName", "English"))
						.addContent(new Element("Locale", DEFAULT_LANGUAGE))
						.addContent(new Element("EnglishName", "English"))
						.addContent(new Element("MaintainedBy", "LanguageStore"))
						.addContent(new Element("Version", "3.5")))
				.addContent(new Element("Phrases"));
		return languageFile;
	}
	
	public static LanguageStore getInstance() {
		return Holder.instance;
	}
	
	public static String getPhrase(String key, Object... args) {
		return getInstance().getLocalPhrase(key, args);
	}
	
	public static String getPhraseFilename() {
		return getInstance().phraseFilename;
	}
	
	/**
	 * The short date pattern of the loaded language, e.g. "dd/MM/y" for "en-GB".
	 */
	public String getDateFormat() {
		final String language = (locale == null || "".equals(locale)) ? DEFAULT_LANGUAGE : locale;
		final DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(language));
		return (format instanceof SimpleDateFormat) ? ((SimpleDateFormat) format).toPattern() : "dd/MM/yyyy";
	}
	
	/**
	 * The standard offset of the server's time zone from UTC in milliseconds, without daylight
	 * saving, so it stays the same all year.
	 */
	public long getTimeZoneOffset() {
		return TimeZone.getDefault().getRawOffset();
	}
	
	private String currentElement;
	/**
	 * Starts empty, so the first load with a non-empty language name always reads the files.
	 */
	private String locale = "";
	private String phraseContents = ""; 
	private String phraseFilename = ""; 
	private String phraseID = ""; 
	/**
	 * Stays null until a load succeeds; until then getText returns only the key and arguments.
	 */
	private Map<String, String> phrases = null;
	private Map<String, String> target;
	/**
	 * Parse state is held in instance fields, so only one parse may run at a time.
	 */
	private StringBuffer textBuffer;
	
	/**
	 * Singleton, use {@link #getInstance()}.
	 */
	private LanguageStore() { }
	
	
	/**
	 * The language code to use is stored in the server configuration.
	 */
	private void registerConfiguration() {
		final ConfigurationGroup group =
			ConfigurationStore.getSection("server").registerGroup("language");
		group.addListener(this);
		group.registerString("language", DEFAULT_LANGUAGE);
	}
	
    /**
     * Text may come back in parts of the buffer will have to put it all together.
     */
	@Override
	public void characters(char chars[], int start, int length) throws SAXException {
		// A parser may split one text node over several calls, so the pieces are appended until
		// the element ends.
		final String characters = new String(chars, start, length);
        if (textBuffer == null) {
        	textBuffer = new StringBuffer(characters);
        } else {
        	textBuffer.append(characters);
        }
	}
    
	/**
	 * Currently we don't do anything with the document end.
	 */
	@Override
	public void endDocument() throws SAXException {
		//  Nothing of interest to do here
	}
	
	/**
	 * Called at end of each xml element - we put the contents into the correct buffer,
	 * we currently know how these can be structured.
	 */
	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException {
		String charactersForElement = "";
		// When we get here the buffer should be filled with whatever characters appear between
		// the Start and End tags of the current Element.
		if (textBuffer != null) {
			charactersForElement = textBuffer.toString().trim();
		}
		// Decide which element we want to store here.
		if (currentElement.equals("phraseidentifier")) {
			phraseID = charactersForElement;
		} else if (currentElement.equals("phrasecontent")) {
			phraseContents = charactersForElement;
			target.put(phraseID, phraseContents);
		}
		// Clear our element tag now we're done with it.
		currentElement = "";
		textBuffer = null;
	}

	/**
	 * An error occurred, just let it bubble up.
	 * 
	 * @throws SAXParseException
	 */
	@Override
	public void error(SAXParseException exception) throws SAXParseException {
		// Rethrowing makes recoverable errors abort the parse; loadLanguageFile catches the
		// SAXException and returns false.
		throw(exception);
	}
	
	/**
	 * Returns the phrase for the given key from the loaded language, with the arguments substituted.
	 * 
	 * @param key
	 * @param args
	 * @return String
	 */
	private String getLocalPhrase(String key, Object... args) {
		return getText(phrases, key, args);
	}
	
	
	/**
	 * Looks up the phrase for the key and replaces %1, %2, ... with the arguments.
	 * Falls back to the key followed by the arguments if no phrase is found.
	 * 
	 * @param phrases
	 * @param key
	 * @param args
	 * @return String
	 */
	private String getText(Map<String, String> phrases, String key, Object... args) {
		String phrase = null;
		
		if (key == null || "".equals(key)) {
			phrase = "";
		} else {
			if (phrases != null && phrases.containsKey(key)) {
				phrase = phrases.get(key);
				// An empty phrase counts as missing and falls through to the key-and-arguments
				// fallback below.
				if (phrase != null && phrase.length() > 0) {
					int count = 1;
					for (final Object arg : args) {
						String argumentValue = arg == null ? "null" : arg.toString();
						// while not tidy this makes sure a file path for instance isn't a problem.
						argumentValue = argumentValue.replaceAll("\\\\", "\\\\\\\\");
						argumentValue = argumentValue.replaceAll("\\$", "\\\\\\$");
						phrase = phrase.replaceAll("%" + count, argumentValue);
						count++;
					}
				}
			}
		}

		// Example: key "MSG" with arguments 5 and "a" gives "MSG, 5, a".
		if (phrase == null || phrase.length() == 0) {
			// no phrase load just return the key and any arguments as a fallback
			phrase = key;
			for (final Object arg : args) {
				phrase += ", " + String.valueOf(arg);
			}
		}
		
		return phrase;
	}
	
	
	/**
	 * Loads the language file named in the configuration, falling back to the default language
	 * if that fails.
	 * 
	 * @return null if the configured language was loaded, otherwise a message describing the failure.
	 */
	public String loadConfigLanguageFile() {

		// Registers this listener and the "en" default before the value is read, so getString
		// finds a value even in a fresh configuration.
		registerConfiguration();
		final ConfigurationGroup group =
			ConfigurationStore.getSection("server").registerGroup("language");
		final String name = group.getString("language");
		final boolean loaded = loadLanguageFile(name);
		String language = null;
		if (!loaded) {
			if (loadDefaultLanguageFile()) {
				// Writing the default back means later loads use it instead of retrying the failed
				// name.
				group.setString("language", DEFAULT_LANGUAGE);
				// Built only after the default phrases are loaded, so the message comes from that
				// language.
				language = getPhrase("LANGUAGE_STORE_USE_DEFAULT", name);
			} else {
				// Plain text because no phrases are loaded to look it up in.
				language = "Language store \"" + name + "\" failed to load. Unable to load default language either.";
			}
		}
		return language;
	}
	
	/**
	 * Loads the default language file.
	 * 
	 * @return boolean indicating if loading was successful.
	 */
	public boolean loadDefaultLanguageFile() {
		return loadLanguageFile(DEFAULT_LANGUAGE);
	}
	

	private boolean loadLanguageFile(String language) {
		// The comparison ignores case, and a language that is already loaded is not read again,
		// even after its files change.
		if (locale == null || locale.compareToIgnoreCase(language) != 0) {
			try {

				// Load the real phrases
				final Map<String, String> map = new ConcurrentHashMap<String, String>();
				
				final String workingPath = PathStore.getPath(PathStore.Paths.LanguagePath) + NAME_WORKING + "." + language + ".xml";
				
				final String consolePath = PathStore.getPath(PathStore.Paths.LanguagePath) + NAME_CONSOLE + "." + language + ".xml";
				final BufferedReader consoleIn = new BufferedReader(new InputStreamReader(new FileInputStream(new File(	consolePath)), "UTF8"));
				// Errors are merged after console phrases, so an identifier found in both takes
				// its text from the errors file.
				try {
					map.putAll(parse(consoleIn));
				} finally {
					consoleIn.close();
				}

				final String errorsPath = PathStore.getPath(PathStore.Paths.LanguagePath) + NAME_ERRORS + "." + language + ".xml";
				final BufferedReader errorsIn = new BufferedReader(new InputStreamReader(new FileInputStream(new File(errorsPath)), "UTF8"));
				try {
					map.putAll(parse(errorsIn));
				} finally {
					errorsIn.close();
				}

				// Create a blank language file, update it  to the new map contents and write it.
				final Element languageFile = blankLanguageElement();
				final Element phrasesElement = languageFile.find("Phrases");
				for (final Map.Entry<String, String> entry : map.entrySet()) {
					phrasesElement
						.addContent(new Element("Phrase")
							.addContent(new Element("PhraseIdentifier", entry.getKey()))
							.addContent(new Element("PhraseContent", "<![CDATA[" + entry.getValue() + "]]>")));
				}
				// Written before the fields below change; if reading or writing fails, the
				// previous language stays in use and false is returned.
				writeWorkingCopy(languageFile, workingPath);

				// These three fields change together, and only after both files are parsed and the
				// working copy is written.
				locale = language;
				phrases = map; 
				phraseFilename = workingPath;
				return true;

			} catch (ParserConfigurationException e) {
				LOGGER.errorLiteral("Failed to load language file", e);
			} catch (SAXException e) {
				LOGGER.errorLiteral("Failed to load language file", e);
			} catch (IOException e) {
				LOGGER.errorLiteral("Failed to load language file", e);
			}

			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Write out the given element to a file in xml format.
	 * 
	 * @param element
	 * @param path
	 * @throws IOException
	 */
	private static void writeWorkingCopy(Element element, String path) throws IOException {
		BufferedWriter out = null;
		try {		
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path)), "UTF8"));
			out.write(element.toXML("1.0", "UTF-8"));
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	
	/**
	 * Puts the contents of input into a Map, as we know how the contents of these 
	 * files is structured we can do some useful filtering.
	 * 
	 * @param in
	 * @return Map
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Map<String, String> parse(BufferedReader in)
		throws ParserConfigurationException, SAXException, IOException {
		
		// A fresh map for each file, which endElement fills through the shared target field.
		target = new TreeMap<String, String>();

		if (in != null) {
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(in), this);
		}

		return target;
	}
	
	/**
	 * Reload this configuration group.
	 */
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
		// Any change in the group triggers this, but nothing is reread unless the language name
		// differs from the loaded one.
		loadConfigLanguageFile();
	}
	 
    /**
     * Currently we don't need to do anything with the document start.
     */
	@Override
	public void startDocument() throws SAXException {
		//  Nothing of interest to do here
	}
	
    /**
     * Called at start of each xml element - we clear any text buffer
     * to start a new element.
     */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		// Lowercased so that "PhraseIdentifier" and "PhraseContent" match the checks in
		// endElement.
		currentElement = qName.toLowerCase();
		textBuffer = null;
	}
}
