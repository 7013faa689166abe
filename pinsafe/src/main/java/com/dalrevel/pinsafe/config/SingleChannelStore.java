package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** 
* The SingleChannelStore class contains methods for creating and returning
* Captcha images that can be served to the user.
*/
public class SingleChannelStore extends DefaultHandler implements ConfigurationListener {
	// SingleChannelStore singleton object
	private static SingleChannelStore instance = null;
	
	// Configuration property variables
	private static ConfigurationGroup configGroup;
	private static ConfigurationChoice fileChoice;		
	private static int noFonts = 0;
	private static int noColors = 0;
	private static int noBackgrounds = 0;
	private static int hRandom = 0;
	private static int vRandom = 0;
	/**
	 * Holds up to ten x,y pairs from the coordinates element, with x at even indices and y at odd
	 * ones. Its size of 20 is why getTURing draws at most ten characters.
	 */
	private static int[] coords = new int[20];
	private static float fontSize = 20.0f;
	private static Color fontColor = Color.BLACK;
	private static boolean fontBold = false;
	private static boolean fontItalic = false;
	private static boolean cookieCutter = false;
	private static ArrayList<Font> fonts = null;
	private static ArrayList<Color> colors = null;
	private static ArrayList<BufferedImage> backgrounds = null;
	/**
	 * The pinless window describes the pre-cookie-cutter frame and the standard window describes
	 * the template frame. Both are replaced with fresh objects on every reload.
	 */
	private static Window windowPinless = new Window();
	private static Window windowStandard = new Window();
	
	// Randomizer for selection routines
	private static Random rand;
	
	// XML document processing parameters
	private String currentElement;
	/**
	 * Set when a section element opens and never cleared when it closes, so a file or window
	 * element is read against the last section opened.
	 */
	private String parentElement = "";
	private StringBuffer textBuffer;
	
	// Constant
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(SingleChannelStore.class);
	
	/**
	 * Returns the Color object that describes the currently configured alpha
	 * numeric text color.
	 *
	 * @return the text color.
	 */
	private static Color getFontColor() {
		logger.debugEntering();
		
		logger.debugLeaving(fontColor);
		return fontColor;
	}
	
	/**
	 * The constructor reads the singlechannel configuration group and the SingleChannelPath entry.
	 * The first call must therefore come after both have been loaded.
	 */
	public static SingleChannelStore getInstance() {
		logger.debugEntering();
		
		if (instance == null) {
			instance = new SingleChannelStore();
		}
		
		logger.debugLeaving(instance);
		return instance;
	}
	
	/**
	 * Returns the configured frame image, with a randomly selected section
	 * of one of the loaded background images copied into its window. If no
	 * background images have been loaded the frame is returned unchanged.
	 *
	 * @param preCookie flag to indicate the pinless (pre-cookie-cutter)
	 *        window is used.
	 * @return the frame image with a random background.
	 */
	private static Image getRandomBackground(boolean preCookie) {
		int h, w, x, y;
		BufferedImage read;
		
		logger.debugEntering();
		
		Window window = (preCookie ? windowPinless : windowStandard);
		// The frame is the window's own image and is painted in place. Each call overwrites the
		// window area left by the previous call.
		BufferedImage frame = window.frame;
		
		// The standard template gets a background only once a window element has closed under
		// template. The pinless frame gets one whenever backgrounds exist.
		if ((cookieCutter || preCookie) && (noBackgrounds > 0)) {
			read = backgrounds.get(rand.nextInt(noBackgrounds));
			h = read.getHeight();
			w = read.getWidth();
			// Picks a random offset so a window-sized section fits inside the background. For
			// example, a 300-wide background and a 200-wide window give x from 0 to 99. A
			// background no larger than the window is read from offset 0.
			x = (w > window.w ? rand.nextInt(w - window.w) : 0);
			y = (h > window.h ? rand.nextInt(h - window.h) : 0);
			// Copies a block of pixels no larger than the window or the background, using the block
			// width as the scan width for both the read and the write.
			int cw = Math.min(window.w, w);
			int ch = Math.min(window.h, h);
			frame.setRGB(window.x, window.y, cw, ch, read.getRGB(x, y, cw, ch, null, 0, cw), 0, cw);
		}
		
		logger.debugLeaving(frame);
		return frame;
	}
	
	/**
	 * Uses configured coordinates and a randomness parameter to return
	 * coordinates for placing graphical characters. If no coordinates are
	 * held an array of zeros of size digits * 2 is returned.
	 *
	 * @param preCookie flag to indicate pre-cookie-cutter TuRing is in use.
	 * @param digits the number of digits for insertion.
	 * @return randomized coordinate pairs for character placement.
	 */
	private static int[] getRandomCoordinates(boolean preCookie, int digits) {
		logger.debugEntering();
		
		// Two ints per character: x, then y.
		int[] coordinates = new int[digits << 1];
		
		Window window = (preCookie ? windowPinless : windowStandard);
		
		if (preCookie) {	// pre cookie-cutter TuRing with starting coordinate and deltas for move
			int x, y, delta;

			// Pinless layout spaces the characters evenly across the window and centres each one
			// in its slot. For example, x=10, w=200 and 4 digits give a delta of 50 and x
			// positions 35, 85, 135 and 185.
			delta = window.w / digits;
			x = window.x + (delta >> 1);
			// All characters share one row: the window's vertical middle, shifted by deltay.
			y = window.y + window.dy + (window.h >> 1);
			
			for(int i = 0; i < coordinates.length; i++) {
				// The counter advances twice per pass, once here and once in the loop header.
				coordinates[i++] = x;
				coordinates[i] = y;
				x += delta;
			}
		} else {	// standard TuRing with a set of coordinates, one for each digits
			if (hRandom > 0) {	// get random x-coordinates
				for(int i = 0; i < coordinates.length; i = i + 2) {
					// hRandom is an exclusive upper bound, so hRandom 5 moves each x right by 0 to
					// 4 pixels. The offset is never negative.
					coordinates[i] = coords[i] + rand.nextInt(hRandom);
				}
			} else {	// use configured x-coordinates (no randomization)
				for(int i = 0; i < coordinates.length; i = i + 2) {
					coordinates[i] = coords[i];
				}
			}
			
			// Same rule for y, using vRandom as the exclusive bound.
			if (vRandom > 0) {	// get random y-coordinates
				for(int i = 1; i < coordinates.length; i = i + 2) {
					coordinates[i] = coords[i] + rand.nextInt(vRandom);
				}
			} else {	// use configured y-coordinates (no randomization)
				for(int i = 1; i < coordinates.length; i = i + 2) {
					coordinates[i] = coords[i];
				}
			}
		}
		
		logger.debugLeaving(coordinates);
		return coordinates;
	}
	
	/**
	 * Returns a randomly selected Font object from those read in from file,
	 * or a null Font object is returned if no fonts have been loaded.
	 *
	 * @return selected random Font object.
	 */
	private static Font getRandomFont() {
		Font font = null;
		logger.debugEntering();
		
		if (noFonts > 0) {
			int index = rand.nextInt(noFonts);
			font = fonts.get(index);
		}
		
		logger.debugLeaving(font);
		return font;
	}
	
	/**
	 * Creates the graphical elements for the TuRing channel using the
	 * parameters from the configuration file and the passed alpha-numeric
	 * string. The text length is limited to 10 characters.
	 *
	 * @param alphaNumeric the alpha-numeric challenge string.
	 * @param preCookie flag to indicate pre-cookie cutter File Store.
	 * @return the created BufferedImage object.
	 */
	public static synchronized BufferedImage getTURing(String alphaNumeric, boolean preCookie) {
		Font font;
		Color color;
		Image background;
		BufferedImage image;
		Graphics2D graphics2D, rotationGraphics2D = null;
		AffineTransform tx = new AffineTransform();
		AffineTransform origTx = null;		
		String digits;
		int charHalfWidth, charHalfHeight, w, h;
		BufferedImage bufferedImage = null;
		
		// Cut to ten characters because coords holds only ten coordinate pairs.
		if (alphaNumeric.length() > 10) {
			digits = alphaNumeric.substring(0, 10);
		} else {
			digits = alphaNumeric;
		}
		
		font = getRandomFont();
		color = getFontColor();
		
		background = getRandomBackground(preCookie);
		
		w = background.getWidth(null);
		h = background.getHeight(null);

		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		graphics2D = image.createGraphics();
		
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.drawImage(background, 0, 0, w, h, null);
		
		// Rotated letters are drawn into a 100x100 transparent scratch image and then stamped onto
		// the picture. This way each glyph turns about its own centre.
		if(configGroup.getBoolean("rotateletters")) {
			bufferedImage = new BufferedImage(100,100, BufferedImage.TYPE_INT_ARGB);
			rotationGraphics2D = (Graphics2D) bufferedImage.getGraphics();
			rotationGraphics2D.setFont(font);
			rotationGraphics2D.setColor(color);
			rotationGraphics2D.setBackground(Color.white);
		    rotationGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		    // Saved so each character's rotation can be undone afterwards; otherwise the rotations
		    // would compound.
		    origTx = rotationGraphics2D.getTransform();
		}
		
		graphics2D.setFont(font);
		graphics2D.setColor(color);
		
		char[] myChar = new char[1];
		int[] myInt = getRandomCoordinates(preCookie, digits.length());
		// used to vertically centre
		charHalfHeight = graphics2D.getFontMetrics(font).getAscent() / 2;
		for (int i = 0, l = digits.length(); i < l ; i++) {
			myChar[0] = digits.charAt(i);
			// used to horizontally centre
			charHalfWidth = graphics2D.getFontMetrics(font).charWidth(myChar[0]) / 2;
			if(configGroup.getBoolean("rotateletters")) {
				// A value in [0,1) gives a rotation from -45 degrees up to, but not including, +45
				// degrees about the scratch centre (50,50).
				double rand =  Math.random();
				double rotation = rand*(Math.PI/2) - Math.PI/4;
				tx.setToRotation(rotation, 50, 50);
				rotationGraphics2D.transform(tx);
				
				// Clears the scratch image to full transparency so the previous character does not
				// show through.
				rotationGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR,(float)1.0f));
				rotationGraphics2D.fillRect(0, 0, 100, 100);
				rotationGraphics2D.setComposite(AlphaComposite.SrcOver);
				// Centres the glyph in the scratch image: its left edge sits half a width left of
				// 50 and its baseline half the ascent below 50.
				rotationGraphics2D.drawChars(myChar, 0, 1, 50 - charHalfWidth, 50 + charHalfHeight);
				// Shifted by 50 so the scratch image's centre lands on the placement coordinate.
				graphics2D.drawImage(bufferedImage,null,myInt[2*i]-100/2,myInt[2*i+1]-100/2);
				rotationGraphics2D.setTransform(origTx);
			} else {
				// Same centring without rotation. For example, a glyph 12 wide with ascent 16
				// placed at (100,40) starts at x 94 with its baseline at y 48.
				graphics2D.drawChars(myChar, 0, 1, myInt[2*i] - charHalfWidth, myInt[2*i+1] + charHalfHeight);
			}
		}

		return image;
	}
	
	/**
	 * Constructor used to initialize class level variables.
	 */
	private SingleChannelStore() {
		logger.debugEntering();
		
		// Registering as a listener lets reloadConfiguration reread the file when this group
		// changes.
		configGroup = ConfigurationStore.getSection("server").getGroup("singlechannel");
		configGroup.addListener(this);

		// Initialize property variables
		fileChoice = configGroup.getChoice("file");
		// Read before the options are cleared and set back after the new options exist, so the
		// stored choice survives the rebuild.
		String originalSelection = fileChoice.getValue();
        fileChoice.clearOptions();

		File folder = new File(PathStore.getPath("SingleChannelPath"));
		
		File[] files = folder.listFiles();
		// update gui with xml based configuration files found at specified location
		for(int i = 0; files != null && i < files.length ; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				if (name.endsWith(".xml")) {
					fileChoice.registerOption(name, true);
				}
			}
		}
		
		fileChoice.setDefault("turing.xml");
		
		if (originalSelection != null) {
			fileChoice.setValue(originalSelection);
		}
		
		configGroup.registerBoolean("rotateletters", false);
		
		configGroup.registerBoolean("allowusername", false);
						
		rand = new Random();
		
		logger.debugLeaving();
	}
	
	/**
	 * Handler for element content.
	 *
	 * @param ch passed character array.
	 * @param index index position at start.
	 * @param length length of string.
	 */
	public void characters(char[] ch, int index, int length) throws SAXException {
		String passedString = new String(ch, index, length);
		
		// SAX may deliver one element's text in several chunks, so the chunks are appended until
		// the element ends.
		if (textBuffer == null) {
			textBuffer = new StringBuffer(passedString);
		} else {
			textBuffer.append(passedString);
		}
	}
	
	/**
	 * Handler for end of document.
	 */
	public void endDocument() throws SAXException {
		logger.debugEntering();
		
		logger.debugLeaving();
	}
	
	/**
	 * Handler for end of element.
	 *
	 * @param uri passed uri (not used in current context).
	 * @param localName local name of element (not used in current context).
	 * @param qName qualified name of element.
	 */
	public void endElement (String uri, String localName, String qName) throws SAXException {
		logger.debugEntering(uri, localName, qName);
		String text = "";
		
		if (textBuffer != null) {
			// Trimmed so indentation and newlines in the XML do not reach file names or numbers.
			text = textBuffer.toString().trim();
		}
		
		// Element names were lower-cased in startElement, so the file's tag case does not matter
		// here.
		if (currentElement.equals("file")) {	// font file, background file, or image file
			if (parentElement.equals("fonts")) {
				loadFont(text);
			} else if (parentElement.equals("backgrounds")) {
				loadBackground(text);
			} else if (parentElement.equals("pinless")) {
				windowPinless.frame = loadImage(text);
			} else if (parentElement.equals("template")) {
				windowStandard.frame = loadImage(text);
			}
		} else if (currentElement.equals("coordinates")) {	// coordinates for char placement
			// Comma-separated list; tokens beyond the twentieth are read but dropped. A
			// non-numeric token throws, and the whole load then fails.
			StringTokenizer st = new StringTokenizer(text, ",");
			
			for(int i = 0; st.hasMoreTokens(); i++) {
				String token = st.nextToken();
				if (i < coords.length) {
					coords[i] = Integer.parseInt(token);
				}
			}
		} else if (currentElement.equals("color") && parentElement.equals("colors")) {
			// Hex RGB such as FF0000. This Color constructor ignores any alpha byte.
			Color c = new Color (Integer.parseInt(text, 16)); 
			
			colors.add(noColors, c);
			noColors++;
		} else if (currentElement.equals("window") && parentElement.equals("template")) {
			// Only a window under template switches on cookie-cutter backgrounds for the standard
			// frame.
			cookieCutter = true;
		}
		
		// Reset so whitespace after the closing tag is not stored against this element.
		currentElement = "";
		textBuffer = null;
		
		logger.debugLeaving();
	}
	
	/**
	 * Handler for parsing errors.
	 *
	 * @param except the parsing exception.
	 */
	public void error(SAXParseException except) throws SAXParseException {
		logger.debugEntering(except);
		
		// Re-throw the exception so processing stops and is logged
		logger.debugLeaving();
		// Rethrowing makes a recoverable parse error end the load rather than leave a partly read
		// file.
		throw except;
	}
	
	/**
	 * Loads the specified background file and extracts the image. If the
	 * image is correctly extracted it is added to the ArrayList of
	 * BufferedImage objects.
	 *
	 * @param file the name of the background image file.
	 */
	private void loadBackground(String file) {
		logger.debugEntering(file);
		
		BufferedImage image = loadImage(file);
		
		if (image != null) {
			// Images that fail to load are dropped, so noBackgrounds counts only usable images and
			// matches the list size.
			backgrounds.add(noBackgrounds, image);
			noBackgrounds++;
		}
		
		logger.debugLeaving();
	}
	
	/**
	 * Creates a Font object from information extracted from the file
	 * loading process. If the Font object is created correctly it is added
	 * to the ArrayList of fonts.
	 *
	 * @param file the name of the font file.
	 */
	private void loadFont(String file) {
		logger.debugEntering(file);
		
		try {
			File fontFile;
			FileInputStream inputStream;
			Font fontReal, font;
			int style = 0;
			
			// No separator is inserted between the fonts path and the file name.
			fontFile = new File(PathStore.getPath("FontsPath") + file);
			
			inputStream = new FileInputStream(fontFile);
			try {
				// Create Real Font Type	
				fontReal = Font.createFont(Font.TRUETYPE_FONT,inputStream);
			} finally {
				inputStream.close();
			}
				
			// build the style from the bold and italic flags
			if(fontBold) {
				// 1 and 2 are the values of Font.BOLD and Font.ITALIC, so setting both flags gives
				// 3, bold italic.
				style = style + 1;
			}
						
			if(fontItalic) {
				style = style + 2;
			}
						
			// Style and size come from the attributes of the enclosing fonts element, which are
			// read before any of its file children close.
			font = fontReal.deriveFont(style,fontSize);
			
			fonts.add(noFonts, font);
			
			noFonts++;
		} catch (Exception exception) {
			// A bad font is logged and skipped, and the remaining fonts still load.
			logger.error("LOG_FONT_FILE_ERROR", file, exception);
		}
		
		logger.debugLeaving();
	}
	
	/**
	 * Loads the specified image (from background or pre-cookie image
	 * folder) and returns it as a BufferedImage object created for the
	 * image file. If the image cannot be loaded a null BufferedImage is
	 * returned.
	 *
	 * @param file name of the image file.
	 * @return the created BufferedImage.
	 */
	private BufferedImage loadImage(String file) {
		logger.debugEntering(file);
		BufferedImage bufferedImage = null;
		
		try {
			// Frames and backgrounds are both read from the backgrounds path. The result is null
			// when reading fails, and also when ImageIO has no reader for the format.
			bufferedImage = ImageIO.read(new File(PathStore.getPath("BackgroundsPath") + file));
		} catch (Exception exception) {
			logger.error("LOG_BACKGROUND_FILE_ERROR", file, exception);
		}
		
		logger.debugLeaving();
		return bufferedImage;
	}
		
	/**
	 * Initializes all lists and loads parameters from the configuration
	 * file specified in the gui, using the singlechannel section name.
	 * If there is a problem reading or parsing the configuration file
	 * false is returned.
	 * 
	 * @return true if successful, else false.
	 */
	public synchronized boolean loadPropertyFile() {
		logger.debugEntering();
		synchronized (SingleChannelStore.class) {
		
		try {
			// Everything is reset before parsing because the handlers only append to lists and set
			// flags. Without the reset, a reload would keep the previous file's fonts, colours and
			// backgrounds.
			cookieCutter = false;
			fontSize = 20.0f;
			fontColor = Color.BLACK;
			noFonts = 0;
			noBackgrounds = 0;
			hRandom = 0; 
			vRandom = 0;
			noColors = 0;
			fontBold = false;
			fontItalic = false;
			fonts = new ArrayList<Font>();
			backgrounds = new ArrayList<BufferedImage>();
			colors = new ArrayList<Color>();
			// New windows drop the previous file's frames and window settings.
			windowPinless = new Window();
			windowStandard = new Window();
		
			String pathName = PathStore.getPath("SingleChannelPath") + fileChoice.getValue();
			
			FileInputStream inputStream = new FileInputStream(new File(pathName));
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream,"UTF8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			
			try {
				parse(bufferedReader);
			} finally {
				bufferedReader.close();
			}
		} catch (Exception exception) {
			// Any failure, whether a missing file, a parse error or a bad number, is logged and
			// reported as false, and whatever was already read stays loaded.
			logger.error("LOG_XML_PARSE_ERROR", PathStore.getPath("SingleChannelPath") + fileChoice.getValue(), exception, "");
			return false;
		}
		}
		
		logger.debugLeaving(true);
		
		return true;
	}
	
	/**
	 * Parses the specified BufferedReader, logging any XML parse
	 * exception. If no BufferedReader is passed nothing happens.
	 *
	 * @param bufferedReader the BufferedReader for parsing.
	 */
	private void parse (BufferedReader bufferedReader) throws Exception {
		logger.debugEntering(bufferedReader);
		
		if (bufferedReader == null) {
			logger.debugLeaving();
			return;
		}
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		try {
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			SAXParser parser = spf.newSAXParser();
			
			parser.parse(new InputSource(bufferedReader), this);
		} catch (SAXParseException exception) {
      		// Logged with the file path and line number, then wrapped so that loadPropertyFile
      		// sees a failure.
      		logger.error("LOG_XML_PARSE_ERROR", PathStore.getPath("SingleChannelPath") + fileChoice.getValue(), exception, String.valueOf(exception.getLineNumber()));
			throw new Exception(exception);
		} finally {
			logger.debugLeaving();
		}
	}
	
	/**
	 * Reloads the configuration for this class.
	 * 
	 * @param group ConfigurationGroup
	 * @return String returns null if successful
	 */
	public String reloadConfiguration(ConfigurationGroup group) {
		logger.debugEntering(group);
		
		// Null is returned only when the file loaded.
		if (!loadPropertyFile()) {
			logger.debugLeaving();
			return "Could not load configuration file " + fileChoice.getValue();
		}
		
		logger.debugLeaving();
		return null;
	}
	
	/**
	 * Handler for start of document.
	 */
	public void startDocument() throws SAXException {
		logger.debugEntering();
		
		logger.debugLeaving();
	}
	
	/**
	 * Handler for start of required element (font, coordinate, color,
	 * window, and the file name of an image in the template).
	 *
	 * @param uri passed uri (not used in current context).
	 * @param localName local name of element (not used in current context).
	 * @param qName the qualified name of the element.
	 * @param attributes element attributes for element setup.
	 */
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		logger.debugEntering(uri, localName, qName, attributes);
		// Lower-cased so element names match regardless of their case in the file.
		currentElement = qName.toLowerCase();
		
		if (currentElement.equals("backgrounds")) {	// specify type as backgrounds
			parentElement = "backgrounds";
		} else if (currentElement.equals("colors")) {	// specify type as colors
			parentElement = "colors";
		} else if (currentElement.equals("fonts")) {	// specify type as fonts
			parentElement = "fonts";
		} else if (currentElement.equals("pinless")) {	// specify type as pinless pre-cookie
			parentElement = "pinless";
		} else if (currentElement.equals("template")) {	// specify use of template
			parentElement = "template";
		}
		
		if (currentElement.equals("fonts")) {	// read font size and color attributes, if found
			if (attributes != null) {
				for(int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getQName(i).equalsIgnoreCase("size")) {	// get found font size
						// Whole numbers only; the int is widened to the float font size.
						fontSize = Integer.parseInt(attributes.getValue(i));
					} else if (attributes.getQName(i).equalsIgnoreCase("color")) {	// get found font color
						fontColor = new Color (Integer.parseInt(attributes.getValue(i), 16));
					} else if(attributes.getQName(i).equalsIgnoreCase("bold")) {	// get found font bold
						// Flags are only ever set to true here; loadPropertyFile clears them
						// before each parse.
						if (attributes.getValue(i).equalsIgnoreCase("true")) {
							fontBold = true;
						}
					} else if(attributes.getQName(i).equalsIgnoreCase("italic")) {	// get found font italic
						if (attributes.getValue(i).equalsIgnoreCase("true")) {
							fontItalic = true;
						}
					}
				}
			}
		} else if (currentElement.equals("coordinates")) {	// read randomness attributes, if found
			if (attributes != null) {
				for(int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getQName(i).equalsIgnoreCase("hrandom")) {	// get found hRandom value
						hRandom = Integer.parseInt(attributes.getValue(i));						
					} else if (attributes.getQName(i).equalsIgnoreCase("vrandom")) {	// get found vRandom value
						vRandom = Integer.parseInt(attributes.getValue(i));
					}
				}
			}
		} else if (currentElement.equals("window")) {	// get window details
			// A window belongs to pinless only when pinless was the last section opened. Otherwise
			// it describes the standard template.
			Window window = (parentElement.equals("pinless") ? windowPinless : windowStandard);
			
			for(int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("tlx")) {	// get found top-left x-offset
					window.x = Integer.parseInt(attributes.getValue(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("tly")) {	// get found top-left y-offset
					window.y = Integer.parseInt(attributes.getValue(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("width")) {	// get found width
					window.w = Integer.parseInt(attributes.getValue(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("height")) {	// get found height
					window.h = Integer.parseInt(attributes.getValue(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("deltay")) {	// get found y-delta offset
					window.dy = Integer.parseInt(attributes.getValue(i));
				}
			}
		}
		
		// Discards text gathered between elements so it is not attributed to this one.
		textBuffer = null;
		
		logger.debugLeaving();
	}
	
	/**
	 * Returns a String representation of the current configuration of the
	 * SingleChannelStore object.
	 * 
	 * @return string The current configuration.
	 */
	public String toString() {
		String s = "";
		
		try {
			s = "Font Size: " + String.valueOf(fontSize) + "\r\n";
			s = s + "Font Color: " + fontColor.toString() + "\r\n";
			s = s + "No. Fonts: " + String.valueOf(noFonts) + "\r\n";
			s = s + "No. Backgrounds: " + String.valueOf(noBackgrounds) + "\r\n";
			s = s + "Horizontal Random: " + String.valueOf(hRandom) + "\r\n";
			s = s + "Font Bold: " + String.valueOf(fontBold) + "\r\n";
			s = s + "Font Italic: " + String.valueOf(fontItalic) + "\r\n";

		} catch (Exception e) {
			s = "Could not retrieve Configuration Parameters.";
		}
		
		return s;
	}
	
/**************************************************************************
 *************************** Inner Window Class ***************************
 **************************************************************************/
	private static class Window {
		private BufferedImage frame;
		private int x, y, w, h, dy;
	}
}
