package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.captcha.BackgroundConfigParseException;
import com.dalrevel.pinsafe.server.captcha.BackgroundConfigParser;
import com.dalrevel.pinsafe.server.captcha.CaptchaFrameDefinition;
import com.dalrevel.pinsafe.server.captcha.CaptchaRender;
import com.dalrevel.pinsafe.server.captcha.FontConfigParseException;
import com.dalrevel.pinsafe.server.captcha.GlyphCache;
import com.dalrevel.pinsafe.server.config.PathStore.Paths;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.utility.GlyphCacheBuilder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
 * 
 * 
 * This class extracts the configuration of the single channel PIN and PINless functionality.
 * Instantiating this class as singleton registers a config group "singlechannel"
 * 
 */
public class SingleChannelStore extends DefaultHandler implements
		ConfigurationListener {

	private static class CaptchaProvider {
		private final CaptchaFrameDefinition definition = new CaptchaFrameDefinition();
		private CaptchaRender render;
	}

	private static class Holder {
		/**
		 * The instance, and with it the config group registration, is created on the first
		 * getInstance call. Class initialisation guarantees this happens only once.
		 */
		private static SingleChannelStore instance = new SingleChannelStore();
	}

	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(SingleChannelStore.class);
	public static final String sightImpairedSuffix = "sis";
	private static ConfigurationGroup configGroup;
	private static ConfigurationChoice fileChoice; // contains the xml definitions for the captcha
	private static ConfigurationChoice fileBackgroundChoice; // The background file
	private static ConfigurationChoice patternChoice; // The choice of which animation style is used
	private static CaptchaProvider pinlessCaptcha = new CaptchaProvider();
	private static CaptchaProvider pinnedCaptcha = new CaptchaProvider();
	private static CaptchaProvider sightImpairedPinnedCaptcha = new CaptchaProvider();

	/**
	 * Delegates captcha rendering to the underlying CaptchaProvider
	 * 
	 * @param stream Is the output stream where the data will be written to
	 * @param data The data used to construct the graphics from
	 * @param pinless Is true if rendering the PINless captcha. false otherwise.
	 * 
	 * @return Returns true if rendering is successful, false otherwise
	 */
	public static boolean getCaptcha(OutputStream stream, String data,
			boolean pinless) {
		// This overload always renders the normal, non-sight-impaired variant.
		return getInstance().render(stream, data, pinless, false);
	}

	/**
	 * Delegates captcha rendering to the underlying CaptchaProvider
	 * 
	 * @param stream Is the output stream where the data will be written to
	 * @param data The data used to construct the graphics from
	 * @param pinless Is true if rendering the PINless captcha. false otherwise.
	 * @param sightImpared Is true if the sight impaired variant of the PIN captcha is wanted
	 * 
	 * @return Returns true if rendering is successful, false otherwise
	 */
	public static boolean getCaptcha(OutputStream stream, String data,
			boolean pinless, boolean sightImpared) {
		return getInstance().render(stream, data, pinless, sightImpared);
	}

	/**
	 *  The singleton instance creation method
	 *  
	 *  @return A singleton fetched instance of the class
	 */
	public static SingleChannelStore getInstance() {
		return Holder.instance;
	}

	private List<BufferedImage> backgrounds = null;
	private List<BufferedImage> sightImpairedBackgrounds = null;
	private String currentElement;
	private GlyphCache glyphCache;
	private GlyphCache sightImpairedGlyphCache;
	private String parentElement = "";
	private StringBuffer textBuffer;

	private SingleChannelStore() {
		configGroup = ConfigurationStore.getSection("server").registerGroup(
				"singlechannel");
		configGroup.addListener(this);
		configGroup.registerBoolean("allowusername", false);
		configGroup.registerBoolean("allowaltusername", false);
		configGroup.registerString("altattributes", "");
		configGroup.registerBoolean("multipleauth", false);
		fileChoice = configGroup.getChoice("file");
		
		// The current selection is remembered before the options are cleared and rebuilt from the
		// directory. It is then restored over the default.
		String currentFileOption = fileChoice.getValue();
		if (currentFileOption != null)
		{
			fileChoice.clearOptions();
		}
		
		File dir = new File(PathStore.getPath(Paths.SingleChannelPath));
		File [] dirContents = dir.listFiles();
		
		// Only regular files ending in ".xml" become selectable options.
		for(int i = 0; dirContents != null && i < dirContents.length; i++)
		{
			if (dirContents[i].isFile())
			{
				String fileName = dirContents[i].getName();
				
				if (fileName.endsWith(".xml"))
				{
					fileChoice.registerOption(fileName, true);
				}
				
			}
		}
		
		// The default is applied after the options are registered. A remembered value then
		// overrides it.
		fileChoice.setDefault("turing.xml");
		if (currentFileOption != null)
		{
			fileChoice.setValue(currentFileOption);
		}

		fileBackgroundChoice = configGroup.getChoice("backgroundfile");
		currentFileOption = fileBackgroundChoice.getValue();
		
		if (currentFileOption != null)
		{
			fileBackgroundChoice.clearOptions();
		}
		
		dir = new File(PathStore.getPath(Paths.BackgroundPath));
		dirContents = dir.listFiles();
		
		for(int i = 0; dirContents != null && i < dirContents.length; i++)
		{
			if (dirContents[i].isFile())
			{
				String fileName = dirContents[i].getName();
				
				if (fileName.endsWith(".xml"))
				{
					fileBackgroundChoice.registerOption(fileName, true);
				}
			}
		}

		fileBackgroundChoice.setDefault("backgrounds.xml");
		if(currentFileOption != null)
		{
			fileBackgroundChoice.setValue(currentFileOption);
		}
		
		// Arguments are default, minimum and maximum. Here alpha defaults to 100 within 1..100.
		configGroup.registerLong("captchaalpha", 100L, 1L, 100L);
		configGroup.registerBoolean("singlefontcaptchas", true);

		final String[] aniOptions = { "static", "ripple", "random", "fadeup" };

		patternChoice = configGroup.getChoice("renderpattern");
		patternChoice.registerOptions(aniOptions);

		configGroup.registerBoolean("jiggleglyphs", false);
		configGroup.registerBoolean("blanktrailer", false);
		// Cycles default to 10 within 0..25. Delay defaults to 25 within 10..200. Visible
		// characters default to 1 within 1..8.
		configGroup.registerLong("captchacycles", 10L, 0L, 25L);
		configGroup.registerLong("captchadelay", 25L, 10L, 200L);
		configGroup.registerLong("captchachars", 1L, 1L, 8L);
	}

	/**
	 * Performs the loading of the glyph cache and reading the xml definition files that have been configured 
	 * 
	 * @return True on successful bootstrapping, false otherwise
	 */
	public boolean bootstrap() {

		try {
			final File cache = new File(
					PathStore.getPath(Paths.GlyphCache));
			final File sipcache = new File(
					appendToFileName(
							PathStore.getPath(Paths.GlyphCache),
							sightImpairedSuffix));

			// The cache is rebuilt when it is missing or empty.
			if (!cache.exists() || cache.length() == 0) {
				LOGGER.info("GLYPH_CACHE_GENERATE");
				new GlyphCacheBuilder().buildGlyphCache(
						new File(PathStore.getPath(Paths.FontConfig)))
						.save(cache);
			}
			if (!sipcache.exists() || sipcache.length() == 0) {
				File sightImpairedGlyphFile = new File(appendToFileName(PathStore.getPath(Paths.FontConfig), sightImpairedSuffix));
				if(sightImpairedGlyphFile.exists())
				{
					LOGGER.info("SIP_GLYPH_CACHE_GENERATE");
					new GlyphCacheBuilder().buildGlyphCache(
							sightImpairedGlyphFile)
							.save(sipcache);
				} 
				else
				{
					// Without a sight-impaired font config, its cache is built from the normal
					// font config. After this block both cache files exist.
					LOGGER.info("NO_SIP_GLYPH_CACHE");
					new GlyphCacheBuilder().buildGlyphCache(
							new File(PathStore.getPath(Paths.FontConfig)))
							.save(sipcache);
				}	
			}
			LOGGER.info("GLYPH_CACHE_LOAD");
			glyphCache = new GlyphCache();
			glyphCache.load(cache);
			sightImpairedGlyphCache = new GlyphCache();
			sightImpairedGlyphCache.load(sipcache);
			// The glyph caches must be loaded first, because loadPropertyFiles hands them to the
			// renders.
			return loadPropertyFiles();		
		} catch (IOException e) {
			LOGGER.error("GLYPH_CACHE_IO_FAIL");
		} catch (FontConfigParseException e) {
			LOGGER.error("GLYPH_CACHE_GENERATE_FAIL");
		}
		return false;
	}
	
	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		final String str = new String(buf, offset, len);
		// SAX may deliver one element's text in several chunks, so the chunks are joined until
		// endElement reads them.
		if (textBuffer == null) {
			textBuffer = new StringBuffer(str);
		} else {
			textBuffer.append(str);
		}
	}

	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void endDocument() throws SAXException {
		// NO OP
	}

	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		String data = "";
		if (textBuffer != null) {
			data = textBuffer.toString().trim();
		}

		// parentElement is not reset on closing tags. It keeps the value from the most recent
		// pinless or pinned opening tag.
		if (currentElement.equals("frame")) {
			if (parentElement.equals("pinless")) {
				pinlessCaptcha.definition.frame = loadImage(data);
			} else if (parentElement.equals("pinned")) {
				pinnedCaptcha.definition.frame = loadImage(data);
				// The sight-impaired frame is looked up under the suffixed name first, e.g.
				// "frame.png" becomes "framesis.png". When that file is absent, loadImage returns
				// null and the plain image is loaded instead.
				sightImpairedPinnedCaptcha.definition.frame = loadImage(appendToFileName(data, sightImpairedSuffix));
				if(sightImpairedPinnedCaptcha.definition.frame == null){
					sightImpairedPinnedCaptcha.definition.frame = loadImage(data); 
				}
			}
		} else if (currentElement.equals("mask")) {
			if (parentElement.equals("pinned")) {
				// A mask replaces whatever frame image was set for the pinned captcha and marks
				// both pinned definitions as masked. The sight-impaired copy uses the same
				// suffix-then-plain lookup.
				pinnedCaptcha.definition.frame = loadImage(data);
				pinnedCaptcha.definition.masked = true;
				sightImpairedPinnedCaptcha.definition.frame = loadImage(appendToFileName(data, sightImpairedSuffix));
				sightImpairedPinnedCaptcha.definition.masked = true;
				if(sightImpairedPinnedCaptcha.definition.frame == null){
					sightImpairedPinnedCaptcha.definition.frame = loadImage(data); 
				}
			}
		} else if (currentElement.equals("driver")) {
			Exception exception = null;
			try {
				if (parentElement.equals("pinless")) {
					pinlessCaptcha.render = (CaptchaRender) Class.forName(data)
							.newInstance();
				} else if (parentElement.equals("pinned")) {
					pinnedCaptcha.render = (CaptchaRender) Class.forName(data)
							.newInstance();
					sightImpairedPinnedCaptcha.render = (CaptchaRender) Class.forName(data)
					.newInstance();
				}
			} catch (InstantiationException e) {
				exception = e;
			} catch (IllegalAccessException e) {
				exception = e;
			} catch (ClassNotFoundException e) {
				exception = e;
			}
			if (exception != null) {
				LOGGER.error("FAILED_LOADING_CAPTCHA_RENDER", data, exception);
			}
		} else if (currentElement.equals("coordinates")) {
			if (parentElement.equals("pinned")) {
				// Expects integers separated by commas with no spaces, e.g. "10,20,30" gives {10,
				// 20, 30}.
				final String[] s = data.split(",");
				final int[] n = new int[s.length];
				for (int i = 0; i < n.length; i++) {
					n[i] = Integer.parseInt(s[i]);
				}
				pinnedCaptcha.definition.coords = n;
				// Both pinned definitions share one coordinate array, so changing it for one
				// changes it for the other.
				sightImpairedPinnedCaptcha.definition.coords = n;
			}
		}

		// Cleared after every closing tag, so text from one element never carries over into the
		// next.
		currentElement = "";
		textBuffer = null;
	}

	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void error(SAXParseException e) throws SAXParseException {
		// Rethrowing stops the parse at the first recoverable error. loadPropertyFiles then logs
		// the failure and returns false.
		throw e;
	}

	/**
	 * @param pinless
	 * 
	 * @return The mimetype of the CaptchaRender implementation related to
	 *         either pin or pinless use cases
	 * 
	 */
	public synchronized String getMimeType(boolean pinless) {
		// There is no separate sight-impaired mime type. Pinned requests report the pinned
		// render's type.
		return pinless ? pinlessCaptcha.render.getMimeType()
				: pinnedCaptcha.render.getMimeType();
	}

	private BufferedImage loadImage(String data) {
		try {
			// The image name is appended to the background path exactly as given.
			File imageFile = new File(
					PathStore.getPath((Paths.BackgroundPath)) + data);
			if (!imageFile.exists()) {
				return null;
			}
			return ImageIO.read(imageFile);
		} catch (IOException e) {
			LOGGER.error("FAILED_READING_BACKGROUND_IMAGE", data, e);
		}
		return null;
	}

	/**
	 * Parses all the related configuration files
	 * 
	 * @return True on successful loading, false otherwise
	 * 
	 */
	public synchronized boolean loadPropertyFiles() {
		Exception exception = null;
		// Holds the file last attempted, so the error log names the file that failed.
		String filename = "";
		final CaptchaProvider previousPinless = pinlessCaptcha;
		final CaptchaProvider previousPinned = pinnedCaptcha;
		final CaptchaProvider previousSightImpaired = sightImpairedPinnedCaptcha;
		boolean loaded = false;
		try {
			// Fresh providers are created so a reload starts from empty definitions and no render.
			// The setup after parsing expects the XML to have named a driver for the pinless and
			// pinned sections.
			pinlessCaptcha = new CaptchaProvider();
			pinnedCaptcha = new CaptchaProvider();
			sightImpairedPinnedCaptcha = new CaptchaProvider();
			filename = PathStore.getPath(Paths.BackgroundPath)
					+ fileBackgroundChoice.getValue();
			String sightImpairedFilename = appendToFileName(filename, sightImpairedSuffix);
			backgrounds = new BackgroundConfigParser().parse(new File(
					filename));
			try{
				sightImpairedBackgrounds = new BackgroundConfigParser().parse(new File(
						sightImpairedFilename));
			} catch (Exception e) {
				// Any failure reading the sight-impaired background list makes it reuse the normal
				// list.
				sightImpairedBackgrounds = backgrounds;
			}
			filename = PathStore.getPath(Paths.SingleChannelPath)
					+ fileChoice.getValue();

			FileInputStream file = new FileInputStream(new File(filename));
			// The captcha definition file is read as UTF-8.
			InputStreamReader isr = new InputStreamReader(file, "UTF8");
			BufferedReader reader = new BufferedReader(isr);
			try {
				parse(reader);
			} finally {
				reader.close();
			}
			if (pinlessCaptcha.render == null || pinnedCaptcha.render == null
					|| sightImpairedPinnedCaptcha.render == null) {
				throw new SAXException("Captcha render not loaded");
			}
			
			pinlessCaptcha.render.setDisplayFrame(pinlessCaptcha.definition);
			pinlessCaptcha.render.setBackgrounds(backgrounds);
			pinlessCaptcha.render.useSingleFontPerImage(configGroup
					.getBoolean("singlefontcaptchas"));
			pinlessCaptcha.render.useJiggling(configGroup
					.getBoolean("jiggleglyphs"));
			pinlessCaptcha.render.setVisibleCharacters(configGroup.getLong(
					"captchachars").intValue());
			pinlessCaptcha.render.setPattern(patternChoice.getValue());
			pinlessCaptcha.render.useBlankTrailer(configGroup
					.getBoolean("blanktrailer"));
			// captchaalpha is registered as 1..100 and becomes a fraction. For example, 75 gives
			// 0.75 and 100 gives fully opaque text.
			pinlessCaptcha.render.setTextAlpha(configGroup.getLong(
					"captchaalpha").floatValue() / 100f);
			pinlessCaptcha.render.setCycleCount(configGroup
					.getLong("captchacycles").intValue());
			pinlessCaptcha.render.setFrameDelay(configGroup
					.getLong("captchadelay").intValue());
			pinlessCaptcha.render.setGlyphCache(glyphCache);

			pinnedCaptcha.render.setDisplayFrame(pinnedCaptcha.definition);
			pinnedCaptcha.render.setBackgrounds(backgrounds);
			pinnedCaptcha.render.useSingleFontPerImage(configGroup
					.getBoolean("singlefontcaptchas"));
			pinnedCaptcha.render.useJiggling(configGroup
					.getBoolean("jiggleglyphs"));
			pinnedCaptcha.render.setVisibleCharacters(configGroup.getLong(
					"captchachars").intValue());
			pinnedCaptcha.render.setPattern(patternChoice.getValue());
			pinnedCaptcha.render.useBlankTrailer(configGroup
					.getBoolean("blanktrailer"));
			pinnedCaptcha.render.setTextAlpha(configGroup
					.getLong("captchaalpha").floatValue() / 100f);
			pinnedCaptcha.render.setCycleCount(configGroup
					.getLong("captchacycles").intValue());
			pinnedCaptcha.render.setFrameDelay(configGroup
					.getLong("captchadelay").intValue());
			pinnedCaptcha.render.setGlyphCache(glyphCache);
			
			sightImpairedPinnedCaptcha.render.setDisplayFrame(sightImpairedPinnedCaptcha.definition);
			sightImpairedPinnedCaptcha.render.setBackgrounds(sightImpairedBackgrounds);
			sightImpairedPinnedCaptcha.render.useSingleFontPerImage(configGroup
					.getBoolean("singlefontcaptchas"));
			sightImpairedPinnedCaptcha.render.useJiggling(configGroup
					.getBoolean("jiggleglyphs"));
			sightImpairedPinnedCaptcha.render.setVisibleCharacters(configGroup.getLong(
					"captchachars").intValue());
			sightImpairedPinnedCaptcha.render.setPattern(patternChoice.getValue());
			sightImpairedPinnedCaptcha.render.useBlankTrailer(configGroup
					.getBoolean("blanktrailer"));
			sightImpairedPinnedCaptcha.render.setTextAlpha(configGroup
					.getLong("captchaalpha").floatValue() / 100f);
			sightImpairedPinnedCaptcha.render.setCycleCount(configGroup
					.getLong("captchacycles").intValue());
			sightImpairedPinnedCaptcha.render.setFrameDelay(configGroup
					.getLong("captchadelay").intValue());
			// Only the sight-impaired render uses the second glyph cache and background list. The
			// other two share the normal ones.
			sightImpairedPinnedCaptcha.render.setGlyphCache(sightImpairedGlyphCache);

			loaded = true;
			return true;
		} catch (BackgroundConfigParseException e) {
			exception = e;
		} catch (ParserConfigurationException e) {
			exception = e;
		} catch (SAXException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} finally {
			if (!loaded) {
				pinlessCaptcha = previousPinless;
				pinnedCaptcha = previousPinned;
				sightImpairedPinnedCaptcha = previousSightImpaired;
			}
		}
		LOGGER.error("SINGLE_CHANNEL_PROPERTIES_FAIL", filename, exception);
		return false;
	}

	private void parse(BufferedReader XMLData)
			throws ParserConfigurationException, SAXException, IOException {
		if (XMLData == null) {
			return;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities are never needed in the captcha definitions
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		final SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(new InputSource(XMLData), this);
	}

	/*
	 * Implementation of the com.dalrevel.pinsafe.server.config.ConfigurationListener 
	 * method
	 */
	@Override
	public void reloadConfiguration(ConfigurationGroup group,
			final List<String> errors, List<String> infoMessages) {
		// Any change in the group re-reads both XML files and reapplies every setting.
		if (!loadPropertyFiles() && errors != null) {
			errors.add(LanguageStore.getPhrase("LOG_SINGLE_CHANNEL_STORE_FAILED"));
		}
	}

	/**
	 * 
	 * @param stream
	 *            OutputStream where generated captcha will be written to
	 * @param data
	 *            String used to generate captcha from
	 * @param pinless
	 *            true to generate the pinless captcha, false for the pin captcha
	 * @param sightImpaired
	 *            true to use the sight impaired variant of the pin captcha
	 * @return false if process fails.
	 */
	public boolean render(OutputStream stream, String data,
			boolean pinless, boolean sightImpaired) {
		// The sight-impaired variant exists only for the pinned captcha. A pinless request ignores
		// the flag. The provider is read under the reload lock, and drawn outside it.
		final CaptchaProvider provider;
		synchronized (this) {
			provider = (sightImpaired && !pinless) ? sightImpairedPinnedCaptcha
					: pinless ? pinlessCaptcha : pinnedCaptcha;
		}
		return provider.render.render(data, stream);
	}

	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void startDocument() throws SAXException {
		// NO OP
	}

	/*
	 * org.xml.sax.helpers.DefaultHandler method
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {
		// Element names are matched in lower case and attribute names without regard to case, so
		// "Frame" and "TLX" are accepted.
		currentElement = (qName.toLowerCase());

		if (currentElement.equals("pinless")) {
			parentElement = "pinless";
		} else if (currentElement.equals("pinned")) {
			parentElement = "pinned";
		}

		if (currentElement.equals("frame")) {
			// Any frame outside a pinless section is treated as the pinned frame.
			CaptchaProvider provider = parentElement.equals("pinless") ? pinlessCaptcha
					: pinnedCaptcha;
			for (int i = 0; i < attrs.getLength(); i++) {
				if (attrs.getQName(i).equalsIgnoreCase("tlx")) {
					provider.definition.tlx = Integer.parseInt(attrs.getValue(i));
				} else if (attrs.getQName(i).equalsIgnoreCase("tly")) {
					provider.definition.tly = Integer.parseInt(attrs.getValue(i));
				} else if (attrs.getQName(i).equalsIgnoreCase("width")) {
					provider.definition.w = Integer.parseInt(attrs.getValue(i));
				} else if (attrs.getQName(i).equalsIgnoreCase("height")) {
					provider.definition.h = Integer.parseInt(attrs.getValue(i));
				}
			}
		}
		// Runs on every opening tag, so the sight-impaired frame geometry always mirrors the
		// pinned one, including after a pinned frame's attributes have just been read.
		sightImpairedPinnedCaptcha.definition.tlx = pinnedCaptcha.definition.tlx;
		sightImpairedPinnedCaptcha.definition.tly = pinnedCaptcha.definition.tly;
		sightImpairedPinnedCaptcha.definition.w = pinnedCaptcha.definition.w;
		sightImpairedPinnedCaptcha.definition.h = pinnedCaptcha.definition.h;
		
		textBuffer = null;
	}
	
	/**
	 * Takes the filename, splits off the extension, appends the suffix to the name part, re-attaches the extension and returns full name
	 * ie. Extract MyFile from MyFile.xml, append sis to MyFile to get MyFilesis then attach extension to get MyFilesis.xml
	 * @param path - fully qualified path/fileName
	 * @param suffix - inserted before the extension, or appended at the end if there is none
	 * @return fully qualified path/fileName with suffix appended
	 */
	public String appendToFileName(String path, String suffix) 
	{
		// Uses the last dot anywhere in the path. A dot at index 0, as in ".xml", counts as no
		// extension, so the result is ".xmlsis".
		final int suffixStart = path.lastIndexOf('.');
		if(suffixStart > 0) {
			String filename= path.substring(0,suffixStart);
			String newFilename = filename.concat(suffix);
			// Example: "/cfg/turing.xml" with "sis" becomes "/cfg/turingsis.xml".
			newFilename = newFilename.concat(path.substring(suffixStart));
			return newFilename;
		} else {
			return path.concat(suffix);
		}
		
	}
}
