package com.dalrevel.pinsafe.utility;

import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class scans the source code base for all logging instances, direct
 * instances of the getPhrase() method, and also for calls to the main loggers
 * such as info(), warn(), error() and fatal().
 *
 * The class can be run in either of two modes. The first mode is just to track
 * down instances of logging calls made with string literals or getPhrase()
 * calls made with string literals. These literals are output as a report for
 * analysis by the developer of the code base in order to determine which ones
 * should be converted to use a language dynamic phrase.
 *
 * The other mode uses an specified external language XML file for both the
 * console and errors. The compiled in list of phrases is then tested
 * against the external lists. Any missing phrases are output as XML stubs using
 * the reference language data cleared of the phrase text for translation.
 */
public class TrackLogging extends DefaultHandler {
	/** single cumulative list of all strings found */
	private static final Map<String, Integer> logConsolidated = new TreeMap<String, Integer>();

	/** The list of call using getPhrase() method calls, either with or without arguments. */
	private static final Map<String, Integer> logDirect = new TreeMap<String, Integer>();
	/** The list of matched but empty phrase entries. */
	private static final Map<String, Integer> logEmpty = new TreeMap<String, Integer>();
	/** The list of error() method calls, either with or without arguments. */
	private static final Map<String, Integer> logErrors = new TreeMap<String, Integer>();
	/** The list of fatal() method calls, either with or without arguments. */
	private static final Map<String, Integer> logFatals = new TreeMap<String, Integer>();
	/** The list of info() method calls, either with or without arguments. */
	private static final Map<String, Integer> logInfos = new TreeMap<String, Integer>();
	/** The list of warn() method calls, either with or without arguments. */
	private static final Map<String, Integer> logWarnings = new TreeMap<String, Integer>();
	/**
	 * Identifiers starting with logging_, repository_ or transport_, or made only of lower-case
	 * letters, digits, underscores and hyphens, go to the console file; all others go to the
	 * errors file.
	 */
	private static final Pattern patConsole = Pattern.compile("logging\\_.*|repository\\_.*|transport\\_.*|([a-z0-9]|\\_|\\-)*");
	/**
	 * Group 1 is the first argument, up to its first comma or closing parenthesis; for
	 * x.getPhrase("NO_USER", name) it is "NO_USER" with its quotes.
	 */
	private static final Pattern patDirect = Pattern.compile(".*\\.getPhrase\\((.*?)(\\,.*)*\\).*");
	private static final Pattern patEntering = Pattern.compile("\\s*(logger|LOGGER)\\.debugEntering\\(.*");
	/**
	 * Group 2 holds the first argument, as group 1 does in patDirect; these patterns match only
	 * when the call starts the line after optional whitespace.
	 */
	private static final Pattern patError = Pattern.compile("\\s*(logger|LOGGER)\\.error\\((.*?)(\\,.*)*\\).*");
	private static final Pattern patFatal = Pattern.compile("\\s*(logger|LOGGER)\\.fatal\\((.*?)(\\,.*)*\\).*");
	private static final Pattern patInfo = Pattern.compile("\\s*(logger|LOGGER)\\.info\\((.*?)(\\,.*)*\\).*");
	private static final Pattern patLeaving = Pattern.compile("\\s*(logger|LOGGER)\\.debugLeaving\\(.*");
	private static final Pattern patWarn = Pattern.compile("\\s*(logger|LOGGER)\\.warn\\((.*?)(\\,.*)*\\).*");
	/** Phrases file supplied, if any */
	private static Map<String, String> phrases;
	/** language for phrases */
	private static final String SUPPLIED_LANGUAGE = System.getProperty("LANGUAGE");
	/** source folder to scan or use "." by default */
	private static final String SUPPLIED_SOURCE = System.getProperty("SOURCE", ".");
	/** File to have logging statements removed or not by default */
	private static final boolean SUPPLIED_UPDATE = Boolean.parseBoolean(System.getProperty("UPDATE", "false"));

	/**
	 * These fixed names are read from the LANGUAGE folder, and the rebuilt files are written under
	 * the same names in the working directory.
	 */
	private static final String XML_CONSOLE = "console.en.xml";
	private static final String XML_ERRORS = "errors.en.xml";

	/** Adds a specified identifier as as new entry to the specified map
	 * or adds one to their existing occurrence count if already present.
	 *
	 * @param match the string to add to the specified map
	 * @param f the file where the string was found
	 * @param map the map to add the value to
	 */
	private static void add(String match, File f, Map<String, Integer> map) {
		String detail = match + " -> " + f.getName();
		// A quoted literal made only of upper-case letters and underscores is keyed by itself, so
		// its counts merge across files; anything else, such as "Hello", a literal with digits or
		// a variable, is keyed with " -> " and the file name.
		if (match.startsWith("\"") && match.endsWith("\"")) {
			boolean invalid = false;
			for (char c : match.toCharArray()) {
				if (!(Character.isUpperCase(c) || c == '_' || c == '"')) {
					invalid = true;
					break;
				}
			}
			if (!invalid) {
				detail = match;
			}
		}
		if (map.containsKey(detail)) {
			map.put(detail, map.get(detail) + 1);
		}
		else {
			map.put(detail, 1);
		}
		if (logConsolidated.containsKey(detail)) {
			logConsolidated.put(detail, logConsolidated.get(detail) + 1);
		}
		else {
			logConsolidated.put(detail, 1);
		}
	}

	/**
	 * @return An basic xml data representation for a reference language source
	 * file generated on the fly.
	 */
	private static Element blankLanguageElement() {
		return new Element("dataroot", new String[][] {
   			{"xmlns:od", "urn:schemas-cylalor-com:languagedata"},
   			{"generated", new Date().toString()}
		})
			.addContent(new Element("Language")
				.addContent(new Element("LocalName", "English"))
				.addContent(new Element("Locale", "en"))
				.addContent(new Element("EnglishName", "English"))
				.addContent(new Element("MaintainedBy", "Development, Example Vendor"))
				.addContent(new Element("Version", "3.2.0.1"))
			)
			.addContent(new Element("Phrases"))
		;
	}

	/**
	 * Outputs the contents of the specified map to the console.
	 *
	 * @param label the descriptive label of the set of string instances
	 * @param map the map of values to dump
	 */
	private static void dump(String label, Map<String, Integer> map) {
		System.out.println();
		System.out.println(label);
		for (String s : map.keySet()) {
			System.out.println("\t" + s + ", " + map.get(s));
		}
	}

	/**
	 * Generates statistics by scanning the specified repository for references
	 * to getPhrase() and other text strings most likely intended to be localised.
	 * 
	 * @param args none
	 */
	public static void main(String[] args) {
		// Errors-file entries replace console-file entries with the same identifier.
		if (SUPPLIED_LANGUAGE != null) {
			phrases = new TrackLogging(
				SUPPLIED_LANGUAGE + System.getProperty("file.separator") + XML_CONSOLE
			).parse();
			phrases.putAll(
				new TrackLogging(
					SUPPLIED_LANGUAGE + System.getProperty("file.separator") + XML_ERRORS
				).parse()
			);
		}
		trackLogging(new File(SUPPLIED_SOURCE));
		dump("Direct Calls", logDirect);
		dump("Info Phrases", logInfos);
		dump("Warning Phrases", logWarnings);
		dump("Error Phrases", logErrors);
		dump("Fatal Phrases", logFatals);
		dump("Consolidated", logConsolidated);
		// Rebuild the console and errors language files, adding stubs for missing phrases
		if (SUPPLIED_LANGUAGE != null) {
			Map<String, String> errors = new TreeMap<String, String>();
			Element e = blankLanguageElement();
			Element p = e.find("Phrases");
			for (Map.Entry<String, String> entry : phrases.entrySet()) {
				if (patConsole.matcher(entry.getKey()).matches()) {
					p.addContent(
						new Element("Phrase")
							.addContent(new Element("PhraseIdentifier", entry.getKey()))
							.addContent(new Element("PhraseContent", entry.getValue()))
					);
				}
				else {
					errors.put(entry.getKey(), entry.getValue());
				}
			}
			write(e, XML_CONSOLE);
			for (String k : logConsolidated.keySet()) {
				// Keys without " -> " are bare quoted identifiers, and stripping the quotes turns
				// "NO_USER" into NO_USER. Upper-case identifiers never match patConsole, so they
				// go only into the errors file, with empty content as a stub.
				if (!k.contains("->")) {
					k = k.substring(1, k.length() - 1);
					if (!errors.containsKey(k)) {
						errors.put(k, "");
					}
				}
			}
			e = blankLanguageElement();
			p = e.find("Phrases");
			for (Map.Entry<String, String> entry : errors.entrySet()) {
				p.addContent(
					new Element("Phrase")
						.addContent(new Element("PhraseIdentifier", entry.getKey()))
						.addContent(new Element("PhraseContent", entry.getValue()))
				);
				// Empty content marks a stub still to be translated; these are listed under Empty.
				if (entry.getValue().length() < 1) {
					logEmpty.put(entry.getKey(), 1);
				}
			}
			write(e, XML_ERRORS);
			dump("Empty", logEmpty);
		}
	}

	/**
	 * Performs the operations per file per class.
	 *
	 * @param f	the file to process
	 */
	private static void scan(File f) {
		try {
			Vector<String> code = new Vector<String>();
			boolean modified = false;
			BufferedReader r = new BufferedReader(new FileReader(f));
			for (
				String line;
				(line = r.readLine()) != null;
			) {
				Matcher matcher;
				// debugEntering and debugLeaving lines are left out of code, so a rewrite drops
				// them; a file with no such line is never rewritten.
				if ((matcher = patEntering.matcher(line)).matches()) {
					modified = true;
					continue;
				}
				if ((matcher = patLeaving.matcher(line)).matches()) {
					modified = true;
					continue;
				}
				// Checked apart from the logger patterns, so one line can count both as a direct
				// call and as a logger call.
				if ((matcher = patDirect.matcher(line)).matches()) {
					add(matcher.group(1), f, logDirect);
				}
				// Only the first matching logger call on a line is counted.
				if ((matcher = patInfo.matcher(line)).matches()) {
					add(matcher.group(2), f, logInfos);
				}
				else if ((matcher = patWarn.matcher(line)).matches()) {
					add(matcher.group(2), f, logWarnings);
				}
				else if ((matcher = patError.matcher(line)).matches()) {
					add(matcher.group(2), f, logErrors);
				}
				else if ((matcher = patFatal.matcher(line)).matches()) {
					add(matcher.group(2), f, logFatals);
				}
				code.add(line);
			}
			r.close();
			if (modified) {
				System.out.println(f.getPath());
				// The rewrite uses "\n" line endings and the platform default charset, whatever
				// the file used before.
				if (SUPPLIED_UPDATE) {
					BufferedWriter w = new BufferedWriter(new FileWriter(f));
					for (String s : code) {
						w.write(s + "\n");
					}
					w.close();
				}
			}
		}
		catch (IOException x) {
			System.out.println(f.getPath());
			x.printStackTrace();
		}
	}

	/**
	 * Recursively scans for *.java files under the specified path checking
	 * for the presence of getPhrase() and logging calls made with string
	 * literal parameters.
	 *
	 * @param path	the file or directory to process
	 */
	private static void trackLogging(File path) {
		// SOURCE must name a directory, since listFiles returns null for anything else. The filter
		// applies only to children, so a root of "." is scanned while hidden subdirectories are
		// skipped.
		for (File f : path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return (pathname.isFile() && name.endsWith(".java"))
					|| (pathname.isDirectory() && !name.startsWith("."));
			}
		})) {
			if (f.isDirectory()) {
				trackLogging(f);
			}
			else {
				scan(f);
			}
		}
	}

	/**
	 * Writes the contents of the specified Element to the specified file.
	 *
	 * @param e the Element (not a DOM element) containing all the phrase info
	 * @param filename the filename to write the data to
	 */
	private static void write(Element e, String filename) {
		try {
			BufferedWriter w = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(new File(filename)),
					"UTF8"
				)
			);
			w.write(e.toXML("1.0", "UTF-8"));
			w.close();
		}
		catch (IOException x) {
			x.printStackTrace();
		}
	}

	private Map<String, String> map;
	/** Current contents of the phrase content field */
	private String phraseContents;
	/** Current contents of the phraseidentifier field */
	private String phraseId;
	/** Name of the file to parse */
	private String filename;
	/** Character data buffer for the current element */
	private StringBuffer textBuffer;
	/** Name of the current element being parsed */
	private String currentElement;

	/**
	 * @param f the name of the file to parse into a map of identifier to content
	 */
	public TrackLogging(String f) {
		map = new TreeMap<String, String>();
		phraseContents = "";
		phraseId = "";
		filename = f;
	}

	/**
	 * A SAX parser may split one text node over several calls, so the pieces are appended until
	 * the element ends.
	 */
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		String str = new String(buf, offset, len);
		if (textBuffer == null) {
			textBuffer = new StringBuffer(str);
		}
		else {
			textBuffer.append(str);
		}
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		String data = textBuffer != null ? textBuffer.toString().trim() : "";
		// Names were lower-cased in startElement, so PhraseIdentifier and PhraseContent match
		// here. A phrase is stored only when its content ends, so the identifier must come first;
		// a phrase with no identifier reuses the previous one.
		if (currentElement.equals("phraseidentifier")) {
			phraseId = data;
		}
		else if (currentElement.equals("phrasecontent")) {
			phraseContents = data;
			boolean cdata = false;
			for (char c : data.toCharArray()) {
				// Trimmed content holding a control character such as a line break, or <, > or &,
				// is stored wrapped in CDATA, e.g. a < b becomes <![CDATA[a < b]]>.
				if (Character.isISOControl(c) || c == '<' || c == '>' || c == '&') {
					cdata = true;
				}
			}
			if (cdata) {
				phraseContents =  "<![CDATA[" + data + "]]>";
			}
			else {
				phraseContents = data;
			}
			map.put(phraseId, phraseContents);
		}
		currentElement = "";
		textBuffer = null;
	}

	/**
	 * This method wraps up the reading and parsing of the supplied XML file
	 * that contains the text strings in a variety of languages. It uses a
	 * SAX parser to minimise memory overhead.
	 *
	 * @return map of numeric string identifiers vs language strings
	 */
	private Map<String, String> parse() {
		// On any failure the stack trace is printed and the entries read so far are returned; the
		// result is never null.
		Exception exception;
		try {
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(new File(filename)), "UTF8")
			);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities from the language files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(new InputSource(reader), this);
			exception = null;
		}
		catch (SAXException x) {exception = x;}
		catch (IOException x) {exception = x;}
		catch (ParserConfigurationException x) {exception = x;}
		if (exception != null) {
			exception.printStackTrace();
		}
		return map;
	}

	/**
	 * @param namespaceURI namespace prefix string
	 * @param sName local name
	 * @param qName full name including prefix and local name
	 * @param attrs	set of attributes associated with the current element
	 */
	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		currentElement = qName.toLowerCase();
		textBuffer = null;
	}

}
