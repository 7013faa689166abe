/*
 * Swing desktop tool for trying out the TURing renderer. It reads the window frame image, the
 * background JPEGs and the TrueType fonts from the JAR it runs from, then builds menus whose
 * listeners push each choice straight into the renderer from TURingRender.getInstance. On Generate
 * it builds a random challenge string of distinct characters, has the renderer write an image into
 * memory and shows it in a label. The constructor's order matters: resources must be loaded before
 * the menus are built, because the Font and Background menus are filled from the maps that loading
 * fills.
 */
package com.dalrevel.pinsafe.utility.turing;

import com.dalrevel.pinsafe.server.utility.SecurityStringTokens;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;

/**
 * This tool exists to provide a simple graphical interface through which a user
 * can configure the TURing module and experiment with the generation of TURing
 * images.
 *
 */
@SuppressWarnings("serial")
public class TURingTool extends JFrame {

	/**
	 * This enumerated type defines the types of strings that we can use with the TURING
	 * module.
	 */
	private static enum StringType {

		/**
		 * Each constant draws one character uniformly from its own token array through the shared
		 * random, so every call may return a character already used; the caller removes repeats.
		 */
		Alphanumeric {
			public char getCharacter () {
				return SecurityStringTokens.ALPHANUMERIC_TOKENS[random.nextInt (SecurityStringTokens.ALPHANUMERIC_TOKENS.length)];
			}
		},
		Lowercase {
			public char getCharacter () {
				return SecurityStringTokens.LOWERCASE_ALPHA_TOKENS[random.nextInt (SecurityStringTokens.LOWERCASE_ALPHA_TOKENS.length)];
			}
		},
		Numeric {
			public char getCharacter () {
				return SecurityStringTokens.DIGIT_TOKENS[random.nextInt (SecurityStringTokens.DIGIT_TOKENS.length)];
			}
		},
		Uppercase {
			public char getCharacter () {
				return SecurityStringTokens.UPPERCASE_ALPHA_TOKENS[random.nextInt (SecurityStringTokens.UPPERCASE_ALPHA_TOKENS.length)];
			}
		};
		/**
		 * A single generator shared by all four constants; it is touched only inside the
		 * getCharacter bodies, which run after the enum is fully initialised.
		 */
		private static Random random = new Random ();
		public abstract char getCharacter ();
	}

	/**
	 * The main entry point. Establishes a TURing tool on the event dispatch thread.
	 *
	 * @param	args			Command line arguments
	 */
	public static void main (String[] args) {
		// Construction and display are queued on the event dispatch thread; if loading fails, the
		// stack trace is printed and no window appears. MalformedURLException is an IOException,
		// so the second catch covers it too.
		EventQueue.invokeLater (new Runnable () {
			public void run () {
				try {
					new TURingTool ().setVisible (true);
				} catch (FontFormatException x) {
					x.printStackTrace ();
				} catch (IOException x) {
					x.printStackTrace ();
				}
			}
		});
	}

	/**
	 * Keyed by file name without directory, and kept sorted by the TreeMap, so menu items and the
	 * arrays passed to the renderer follow name order; backgroundChecks and backgrounds share the
	 * same keys.
	 */
	private Map<String, JCheckBoxMenuItem> backgroundChecks = new TreeMap<String, JCheckBoxMenuItem> ();
	private Map<String, BufferedImage> backgrounds = new TreeMap<String, BufferedImage> ();

	private JCheckBoxMenuItem antiAliasing, blankTrailer, cachePreRendered, cacheRenderedCharacters;
	private JCheckBoxMenuItem characterMarkers, colourAverage, colourBlack, colourMode, colourMulti, colourRandom;
	private JCheckBoxMenuItem clumpsOf1, clumpsOfN;
	private JCheckBoxMenuItem loopFive, loopInfinite, loopTen;
	private JCheckBoxMenuItem oneFontPerClump, oneFontPerImage, transformAnimate, transformJiggle;
	private JCheckBoxMenuItem speedFast, speedMedium, speedSlow, transformTwist;
	private JCheckBoxMenuItem transformResize, transformRotate, transformShear, useAllBackgrounds, useAllFonts;
	/**
	 * Same pairing as the background maps: each font file name keys both its menu item and its
	 * bold 28 point font.
	 */
	private Map<String, JCheckBoxMenuItem> fontChecks = new TreeMap<String, JCheckBoxMenuItem> ();
	private Map<String, Font> fonts = new TreeMap<String, Font> ();
	/**
	 * Image from the JAR whose file name starts with "frame"; it stays null if there is none.
	 */
	private BufferedImage frame;
	/**
	 * Default length, which must fall within the 6 to 10 offered by the String menu for one length
	 * item to start selected.
	 */
	private int stringLength = 10;
	private StringType stringType = StringType.Numeric;
	private JLabel turingLabel;
	private TURingRender turingRender;

	/**
	 * The default constructor. Lets setup all the resources for our construction
	 * and then establish the initial display.
	 *
	 * @throws	MalformedURLException	If the resource URL is malformed
	 * @throws	FontFormatException		If a font resource is invalid
	 * @throws	IOException				If a resource cannot be read
	 */
	public TURingTool () throws MalformedURLException, FontFormatException, IOException {
		super ("TURing Tool");
		// Builds the URL of the JAR root from this class file's own URL, e.g.
		// "jar:file:/x/tool.jar!/com/dalrevel/.../TURingTool.class" is cut at "!" and becomes
		// "jar:file:/x/tool.jar!/". loadGraphics casts the connection to JarURLConnection, so the
		// class must be loaded from a JAR.
		loadGraphics (new URL (getClass ().getResource ("/" + getClass ().getCanonicalName ().replace (".", "/") + ".class").toString ().split ("!")[0] + "!/"));
		turingRender = TURingRender.getInstance ();
		// Must follow loadGraphics, since the Font and Background menus iterate fontChecks and
		// backgroundChecks.
		initComponents ();
		turingRender.setDisplayFrame (frame, 10, 38, 280, 33);
		// Pushes every background and font to the renderer with a null event, matching the "Use
		// All" items that start checked.
		allBackgroundsSelected (null);
		allFontsSelected (null);
	}

	private void allBackgroundsSelected (ActionEvent e) {
		// Passes all loaded backgrounds in file name order; the same call restores the full set
		// when "Use All Backgrounds" is chosen again.
		turingRender.setBackgrounds (backgrounds.values ().toArray (new BufferedImage[0]));
	}

	private void allFontsSelected (ActionEvent e) {
		turingRender.setFonts (fonts.values ().toArray (new Font[0]));
	}

	/**
	 * This is the main method to setup all the menu items and overall JFrame UI.
	 */
	private final void initComponents () {

		// Configure the JFrame
		getContentPane ().setLayout (new BoxLayout (getContentPane (), BoxLayout.Y_AXIS));
		// Closing the window ends the whole program.
		setDefaultCloseOperation (javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setResizable (false);

		// Configure the Generate button
		JButton turingButton = new JButton ("Generate");
		// Centres the button in the vertical BoxLayout; the label below uses the same alignment.
		turingButton.setAlignmentX (0.5f);
		turingButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingButtonPressed (e);
			}
		});
		getContentPane ().add (turingButton);

		// Configure the image display
		turingLabel = new JLabel ();
		turingLabel.setAlignmentX (0.5f);
		// The 20 pixel empty border on each side leaves an inner area of 280 by 61 pixels for the
		// image.
		turingLabel.setPreferredSize (new Dimension (320, 101));
		turingLabel.setBorder (BorderFactory.createEmptyBorder (20, 20, 20, 20));
		getContentPane ().add (turingLabel);

		// The menu bar
		JMenuBar menuBar = new JMenuBar ();

		// The String menu
		JMenu stringMenu = new JMenu ("String");
		ButtonGroup numberOfCharacters = new ButtonGroup ();
		// The action command defaults to the item text, so "7 Characters" splits to "7" and sets
		// stringLength to 7.
		ActionListener lengthSelector = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				stringLength = Integer.parseInt (e.getActionCommand ().split (" ")[0]);
			}
		};
		// Builds five mutually exclusive items, 6 to 10 characters; only the one equal to
		// stringLength starts selected.
		for (int characterCount = 6; characterCount <= 10; ++characterCount) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem (characterCount + " Characters");
			stringMenu.add (item);
			numberOfCharacters.add (item);
			item.addActionListener (lengthSelector);
			item.setSelected (characterCount == stringLength);
		}
		stringMenu.add (new JSeparator ());
		ButtonGroup contentType = new ButtonGroup ();
		ActionListener stringTypeSelector = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// The item text is the constant's toString, which for this enum is its name, so
				// valueOf maps it back to the constant.
				stringType = StringType.valueOf (e.getActionCommand ());
			}
		};
		for (StringType t : StringType.values ()) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem (t.toString ());
			stringMenu.add (item);
			contentType.add (item);
			item.addActionListener (stringTypeSelector);
			item.setSelected (stringType.equals (t));
		}
		menuBar.add (stringMenu);

		// The Text menu
		JMenu textMenu = new JMenu ("Text");
		// Each Text menu item starts in the state the renderer already reports, so the check mark
		// and the renderer agree.
		textMenu.add (antiAliasing = new JCheckBoxMenuItem ("Anti-alias", turingRender.isAntiAliasing ()));
		antiAliasing.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useAntiAliasing (antiAliasing.isSelected ());
			}
		});
		textMenu.add (characterMarkers = new JCheckBoxMenuItem ("Character Markers"));
		// Disabled items get no listener and change nothing.
		characterMarkers.setEnabled (false);
		textMenu.add (new JSeparator ());
		// Neither clump item sends anything to the renderer: the single item has no listener and
		// the multi item is disabled.
		textMenu.add (clumpsOf1 = new JCheckBoxMenuItem ("Single Character Clumps", turingRender.isSingleCharacter ()));
		textMenu.add (clumpsOfN = new JCheckBoxMenuItem ("Multi-Character Clumps", !turingRender.isSingleCharacter ()));
		clumpsOfN.setEnabled (false);
		ButtonGroup clumpSize = new ButtonGroup ();
		clumpSize.add (clumpsOf1);
		clumpSize.add (clumpsOfN);
		menuBar.add (textMenu);

		// The Fonts menu
		JMenu fontMenu = new JMenu ("Font");
		fontMenu.add (oneFontPerImage = new JCheckBoxMenuItem ("One Font Per Image", turingRender.isSingleFont ()));
		oneFontPerImage.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// Fixed values suffice because the two font usage items share a ButtonGroup, so
				// firing this item always means one font per image.
				turingRender.useSingleFontPerImage (true);
			}
		});
		fontMenu.add (oneFontPerClump = new JCheckBoxMenuItem ("One Font Per Clump", !turingRender.isSingleFont ()));
		oneFontPerClump.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useSingleFontPerImage (false);
			}
		});
		ButtonGroup fontUsage = new ButtonGroup ();
		fontUsage.add (oneFontPerImage);
		fontUsage.add (oneFontPerClump);
		fontMenu.add (new JSeparator ());
		// "Use All Fonts" shares a ButtonGroup with the single font items, so choosing one font
		// unchecks it and choosing it again sends the full font array back.
		fontMenu.add (useAllFonts = new JCheckBoxMenuItem ("Use All Fonts", true));
		useAllFonts.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				allFontsSelected (e);
			}
		});
		ButtonGroup allowedFonts = new ButtonGroup ();
		allowedFonts.add (useAllFonts);
		ActionListener singleFontSelector = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// The item's action command is its file name, which is the key of the matching
				// font, so the renderer is limited to that one font.
				turingRender.setFonts (new Font[] { fonts.get (((JCheckBoxMenuItem)e.getSource ()).getActionCommand ()) });
			}
		};
		// Each font item joins the same exclusive group as "Use All Fonts", in file name order.
		for (Map.Entry<String, JCheckBoxMenuItem> e : fontChecks.entrySet ()) {
			fontMenu.add (e.getValue ());
			allowedFonts.add (e.getValue ());
			e.getValue ().addActionListener (singleFontSelector);
		}
		menuBar.add (fontMenu);

		// The Backgrounds menu
		JMenu backgroundMenu = new JMenu ("Background");
		backgroundMenu.add (useAllBackgrounds = new JCheckBoxMenuItem ("Use All Backgrounds", true));
		useAllBackgrounds.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				allBackgroundsSelected (e);
			}
		});
		ButtonGroup allowedBackgrounds = new ButtonGroup ();
		allowedBackgrounds.add (useAllBackgrounds);
		backgroundMenu.add (new JSeparator ());
		ActionListener singleBackgroundSelector = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// Works like the single font selector, looking the background up by the item's
				// file name.
				turingRender.setBackgrounds (new BufferedImage[] { backgrounds.get (((JCheckBoxMenuItem)e.getSource ()).getActionCommand ()) });
			}
		};
		for (Map.Entry<String, JCheckBoxMenuItem> e : backgroundChecks.entrySet ()) {
			backgroundMenu.add (e.getValue ());
			allowedBackgrounds.add (e.getValue ());
			e.getValue ().addActionListener (singleBackgroundSelector);
		}
		menuBar.add (backgroundMenu);

		// The Colour menu
		JMenu colourMenu = new JMenu ("Colour");
		// Black starts checked without a call to useBlack, unlike the delay, loop and trailer
		// settings below, which are sent to the renderer as their menus are built.
		colourMenu.add (colourBlack = new JCheckBoxMenuItem ("Black", true));
		colourBlack.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useBlack ();
			}
		});
		colourMenu.add (colourAverage = new JCheckBoxMenuItem ("Average RGB"));
		colourAverage.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useAverageRGB ();
			}
		});
		colourMenu.add (colourMode = new JCheckBoxMenuItem ("Mode RGB"));
		colourMode.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useModeRGB ();
			}
		});
		colourMenu.add (colourRandom = new JCheckBoxMenuItem ("Random"));
		// Random and Multi are disabled but still join the colour group.
		colourRandom.setEnabled (false);
		colourMenu.add (colourMulti = new JCheckBoxMenuItem ("Multi"));
		colourMulti.setEnabled (false);
		ButtonGroup colourUse = new ButtonGroup ();
		colourUse.add (colourBlack);
		colourUse.add (colourAverage);
		colourUse.add (colourMode);
		colourUse.add (colourRandom);
		colourUse.add (colourMulti);
		menuBar.add (colourMenu);

		// The Transform menu
		JMenu transformMenu = new JMenu ("Transform");
		transformMenu.add (transformAnimate = new JCheckBoxMenuItem ("Animate"));
		transformAnimate.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useAnimation (transformAnimate.isSelected ());
			}
		});
		transformMenu.add (transformJiggle = new JCheckBoxMenuItem ("Jiggle"));
		transformJiggle.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useJiggling (transformJiggle.isSelected ());
			}
		});
		transformMenu.add (transformResize = new JCheckBoxMenuItem ("Resize"));
		transformResize.setEnabled (false);
		transformMenu.add (transformRotate = new JCheckBoxMenuItem ("Rotate"));
		transformRotate.setEnabled (false);
		transformMenu.add (transformShear = new JCheckBoxMenuItem ("Shear"));
		transformShear.setEnabled (false);
		transformMenu.add (transformTwist = new JCheckBoxMenuItem ("Twist"));
		transformTwist.setEnabled (false);
		menuBar.add (transformMenu);

		// The Animate menu
		JMenu animateMenu = new JMenu ("Animate");
		// Sends 250 ms before the items are built so the renderer matches the item that starts
		// checked.
		turingRender.setFrameDelay (250);
		animateMenu.add (speedFast = new JCheckBoxMenuItem ("250ms Delay", true));
		speedFast.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setFrameDelay (250);
			}
		});
		animateMenu.add (speedMedium = new JCheckBoxMenuItem ("500ms Delay"));
		speedMedium.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setFrameDelay (500);
			}
		});
		animateMenu.add (speedSlow = new JCheckBoxMenuItem ("1s Delay"));
		speedSlow.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setFrameDelay (1000);
			}
		});
		ButtonGroup delay = new ButtonGroup ();
		delay.add (speedFast);
		delay.add (speedMedium);
		delay.add (speedSlow);
		animateMenu.add (new JSeparator ());
		// A loop count of 0 goes with the "Continuous" item, which starts checked.
		turingRender.setLoopCount (0);
		animateMenu.add (loopInfinite = new JCheckBoxMenuItem ("Continuous", true));
		loopInfinite.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setLoopCount (0);
			}
		});
		animateMenu.add (loopFive = new JCheckBoxMenuItem ("5 Loops Only"));
		loopFive.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setLoopCount (5);
			}
		});
		animateMenu.add (loopTen = new JCheckBoxMenuItem ("10 Loops Only"));
		loopTen.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.setLoopCount (10);
			}
		});
		ButtonGroup loops = new ButtonGroup ();
		loops.add (loopInfinite);
		loops.add (loopFive);
		loops.add (loopTen);
		animateMenu.add (new JSeparator ());
		animateMenu.add (blankTrailer = new JCheckBoxMenuItem ("Blank Trailer", false));
		// Sent explicitly so the renderer matches the unchecked "Blank Trailer" item.
		turingRender.useBlankTrailer (false);
		blankTrailer.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				turingRender.useBlankTrailer (blankTrailer.isSelected ());
			}
		});
		menuBar.add (animateMenu);

		// The Performance menu
		JMenu performanceMenu = new JMenu ("Performance");
		performanceMenu.add (cacheRenderedCharacters = new JCheckBoxMenuItem ("Cache Rendered Characters"));
		cacheRenderedCharacters.setEnabled (false);
		performanceMenu.add (cachePreRendered = new JCheckBoxMenuItem ("Pre-render And Cache"));
		cachePreRendered.setEnabled (false);
		// Both caching items are disabled, so this group never changes the renderer.
		ButtonGroup cacheUse = new ButtonGroup ();
		cacheUse.add (cacheRenderedCharacters);
		cacheUse.add (cachePreRendered);
		menuBar.add (performanceMenu);

		// Resume JFrame configuration
		setJMenuBar (menuBar);
		// Sizes the window to the button, the 320 by 101 label and the menu bar; the window cannot
		// be resized later.
		pack ();
	}

	/**
	 * This method will read in any resources associated with this application. That
	 * is any graphics image that we'll need to use to decorate the application in
	 * some way. These resources are stored in a JAR file along with the application,
	 * so we need to process it in a fashion that allows this.
	 *
	 * @param	url				A URL based upon the JAR file
	 * @throws FontFormatException	A font resource was not to its expectations
	 * @throws IOException		A resource could not be otherwise read
	 */
	private final void loadGraphics (URL url) throws FontFormatException, IOException {
		// Matches whole entry names ending in ".jpg" or ".ttf", case sensitive; group 1 gives the
		// extension that picks the branch below.
		Pattern pattern = Pattern.compile (".*\\.(jpg|ttf)");
		JarFile jarFile = ((JarURLConnection)url.openConnection ()).getJarFile ();
		Enumeration<JarEntry> entries = jarFile.entries ();
		while (entries.hasMoreElements ()) {
			JarEntry entry = entries.nextElement ();
			if (!entry.isDirectory ()) {
				String name = entry.getName ();
				Matcher matcher = pattern.matcher (name);
				if (matcher.matches ()) {
					InputStream stream = jarFile.getInputStream (entry);
					// Strips the directory, so two entries with the same file name in different
					// folders share one key, and the one read later replaces the earlier.
					name = name.substring (name.lastIndexOf ("/") + 1);
					// A menu item is made for every match, but the one made for a frame image is
					// never stored.
					JCheckBoxMenuItem checkBox = new JCheckBoxMenuItem (name);
					if (matcher.group (1).equals ("jpg")) {
						// Any JPEG whose name starts with "frame" becomes the window frame rather
						// than a background; if there are several, the last one read wins.
						if (name.startsWith ("frame")) {
							frame = ImageIO.read (stream);
						} else {
							backgrounds.put (name, ImageIO.read (stream));
							backgroundChecks.put (name, checkBox);
						}
					} else {
						// Each font is derived once at bold 28 point, so every font the renderer
						// gets has that size and style.
						fonts.put (name, Font.createFont (Font.TRUETYPE_FONT, stream).deriveFont (Font.BOLD, 28f));
						fontChecks.put (name, checkBox);
					}
					stream.close ();
				}
			}
		}
		// All streams have been read fully into images and fonts by now, so the JAR can be closed.
		jarFile.close ();
	}

	/**
	 * Whenever the generate button is pressed, this method is called. Its sole
	 * responsibility is to generate all characters required for the challenge
	 * string and then to pass this on to the TURing module for rendering.
	 *
	 * @param	e				An action event
	 */
	private void turingButtonPressed (ActionEvent e) {
		// Builds a string of distinct characters by drawing again until a character not yet in the
		// text turns up. The chosen token set needs at least stringLength distinct characters, or
		// the inner loop never ends.
		StringBuffer text = new StringBuffer (stringLength);
		int remaining = stringLength;
		// The post-decrement test runs the body exactly stringLength times, e.g. 10, 9 ... 1.
		while (remaining-- > 0) {
			char character;
			do {
				character = stringType.getCharacter ();
			} while (text.toString ().indexOf (character) >= 0);
			text.append (character);
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream ();
			// The label changes only when the renderer reports success; otherwise the previous
			// image stays on screen.
			if (turingRender.turing (text.toString (), stream)) {
				stream.close ();
				// ImageIcon decodes the bytes the renderer wrote into the in-memory stream.
				turingLabel.setIcon (new ImageIcon (stream.toByteArray ()));
			}
		} catch (IOException x) {
			// A failed render prints a stack trace and leaves the current image in place.
			x.printStackTrace ();
		}
	}
}
