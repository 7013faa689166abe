package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.policy.PasswordComposition;
import com.dalrevel.utility.xml.XmlEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Shared helpers: random characters, PINs and passwords, the 6-bit text encodings of stored
 * secrets, and small text, XML and image helpers. As a Runnable it is the server's utility
 * thread, which seeds the shared random source once the server has started.
 */
public class Utility implements Runnable {

	/** The random source of security strings, PINs and passwords. */
	private static final SecureRandom random = new SecureRandom();

	/** The 64 characters of the 6-bit encoding stored in the database. */
	private static final byte[] SIX_BIT = alphabet(
			"0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmno");

	/** The 64 characters of the 6-bit encoding stored in XML: none needs escaping. */
	private static final byte[] SIX_BIT_XML = alphabet(
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

	private static final byte[] EIGHT_BIT = inverse(SIX_BIT);

	private static final byte[] EIGHT_BIT_XML = inverse(SIX_BIT_XML);

	/** Characters a password may take from the special class. */
	private static final char[] SPECIAL_TOKENS = "!#$%*+-=?@_".toCharArray();

	/** A repository name is stored in a column of this width. */
	private static final int MAX_REPOSITORY_NAME = 32;

	/** Characters a repository name may not hold: it is used in file names and console paths. */
	private static final String ILLEGAL_REPOSITORY_CHARS = "[\"'\\\\/<>&?*|+%#;:]";

	/** Shortest random password, whatever the mask. */
	private static final int MIN_RANDOM_PASSWORD = 8;

	private static ConfigurationGroup passwordGroup;

	/**
	 * Register the configuration the helpers read.
	 */
	public void registerConfiguration() {
		passwordGroup = ConfigurationStore.getSection("policy").registerGroup("password");
	}

	/**
	 * Seeds the random source, which can take a while, so that the first request does not wait.
	 */
	public void run() {
		random.nextInt();
	}

	/**
	 * @param items the lines to show; empty ones are left out.
	 * @return an HTML unordered list of the items, each encoded, or an empty string when all are empty.
	 */
	public static String arrayToHtmlList(List<String> items) {
		StringBuilder html = new StringBuilder();
		for (String item : items) {
			if (!item.isEmpty()) {
				html.append("<li>").append(XmlEncoder.encode(item)).append("</li>");
			}
		}
		return html.length() == 0 ? "" : "<ul>" + html + "</ul>";
	}

	/**
	 * Creates a random PIN that passes the PIN composition policy.
	 *
	 * @param size the number of digits.
	 * @param maxRepeats how many digits may repeat one already used.
	 * @param patternsOk false if the PIN may not be a sequence.
	 * @return the PIN.
	 */
	public static String getCompliantPIN(int size, int maxRepeats, boolean patternsOk) {
		String pin;
		do {
			StringBuilder digits = new StringBuilder(size);
			boolean[] used = new boolean[10];
			int repeats = 0;
			while (digits.length() < size) {
				int d = random.nextInt(10);
				if (used[d]) {
					if (repeats >= maxRepeats) {
						continue;
					}
					++repeats;
				}
				used[d] = true;
				digits.append((char) ('0' + d));
			}
			pin = digits.toString();
		} while (!patternsOk && isSequence(pin));
		return pin;
	}

	/**
	 * @param name a repository name as given.
	 * @return the name without characters it may not hold, cut to the length that can be stored.
	 */
	public static String getLegalRepositoryName(String name) {
		String legal = name.trim().replaceAll(ILLEGAL_REPOSITORY_CHARS, "");
		return (legal.length() > MAX_REPOSITORY_NAME) ? legal.substring(0, MAX_REPOSITORY_NAME) : legal;
	}

	/**
	 * The index shown for a user who does not exist, so that the reply looks like one for a real
	 * user. The same name always gets the same index.
	 *
	 * @param username the name asked for.
	 * @return an index from 1 to 99.
	 */
	public static int getMockIndex(String username) {
		return Math.abs(username.hashCode() % 99) + 1;
	}

	/**
	 * Whether a user who does not exist is treated as pinless, so that the reply looks like one for
	 * a real user. The same name always gets the same answer.
	 *
	 * @param username the name asked for; null (an image asked for with no user) is not pinless.
	 * @return true for pinless.
	 */
	public static boolean isPinless(String username) {
		return username != null && ((username.hashCode() >>> 8) & 1) == 1;
	}

	/**
	 * Creates a random password that passes the configured password mask: one character of the
	 * class each mask position asks for, letters and digits in the rest.
	 *
	 * @return the password.
	 */
	public static String getRandomPassword() {
		String mask = (passwordGroup != null) ? passwordGroup.getString("passwordmask") : null;
		if (mask == null) {
			mask = PasswordComposition.PASSWORD_MASK;
		}
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < mask.length() || i < MIN_RANDOM_PASSWORD; i++) {
			char m = (i < mask.length()) ? mask.charAt(i) : PasswordComposition.MASK_DONT_CARE;
			if (m == PasswordMask.ALPHA.getMask()) {
				password.append(getRandomMixedAlpha());
			} else if (m == PasswordMask.DIGIT.getMask()) {
				password.append(getRandomDigit());
			} else if (m == PasswordMask.SPECIAL.getMask()) {
				password.append(SPECIAL_TOKENS[random.nextInt(SPECIAL_TOKENS.length)]);
			} else {
				password.append(getRandomAlphaNumeric());
			}
		}
		return password.toString();
	}

	public static char getRandomAlphaNumeric() {
		return pick(SecurityStringTokens.ALPHANUMERIC_TOKENS);
	}

	public static char getRandomDigit() {
		return pick(SecurityStringTokens.DIGIT_TOKENS);
	}

	public static char getRandomLowerAlpha() {
		return pick(SecurityStringTokens.LOWERCASE_ALPHA_TOKENS);
	}

	public static char getRandomMixedAlpha() {
		return pick(SecurityStringTokens.MIXEDCASE_ALPHA_TOKENS);
	}

	public static char getRandomUpperAlpha() {
		return pick(SecurityStringTokens.UPPERCASE_ALPHA_TOKENS);
	}

	private static char pick(char[] tokens) {
		return tokens[random.nextInt(tokens.length)];
	}

	/**
	 * @param text the text to show.
	 * @return an RGB image of the text, black on white.
	 */
	public static BufferedImage getStringAsImage(String text) {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 24);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scratch.createGraphics();
		FontMetrics metrics = g.getFontMetrics(font);
		int width = Math.max(1, metrics.stringWidth(text) + 10);
		int height = metrics.getHeight() + 10;
		g.dispose();

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.drawString(text, 5, 5 + metrics.getAscent());
		g.dispose();
		return image;
	}

	/**
	 * The text of a node: its text and CDATA children joined, those of child elements included.
	 *
	 * @param node the node.
	 * @return the text, "" if there is none.
	 */
	public static String getTextContent(Node node) {
		StringBuilder text = new StringBuilder();
		appendText(node, text);
		return text.toString();
	}

	private static void appendText(Node node, StringBuilder text) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			switch (child.getNodeType()) {
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					text.append(child.getNodeValue());
					break;
				case Node.ELEMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE:
					appendText(child, text);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * @param bytes the bytes.
	 * @return the bytes as lower-case hexadecimal, two digits each.
	 */
	public static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	/**
	 * @param s the text.
	 * @return true if the text is not empty and is all digits.
	 */
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A sequence is a PIN whose digits each go one up, or each one down, from the one before (0
	 * follows 9), e.g. 1234, 7890 or 4321.
	 *
	 * @param pin the PIN.
	 * @return true if the PIN is a sequence.
	 */
	public static boolean isSequence(String pin) {
		if (pin.length() < 2) {
			return false;
		}
		boolean up = true;
		boolean down = true;
		for (int i = 1; i < pin.length(); i++) {
			int step = (pin.charAt(i) - pin.charAt(i - 1) + 10) % 10;
			up &= (step == 1);
			down &= (step == 9);
		}
		return up || down;
	}

	/**
	 * Pads text to a length so that its encrypted form does not tell its length. The padding
	 * starts on a new line, after the text's own lines.
	 *
	 * @param s the text.
	 * @param length the length to reach.
	 * @return the text with the padding, or the text itself if it is long enough.
	 */
	public static String pad(String s, int length) {
		if (s.length() >= length) {
			return s;
		}
		StringBuilder padded = new StringBuilder(length).append(s).append('\n');
		while (padded.length() < length) {
			padded.append(getRandomAlphaNumeric());
		}
		return padded.toString();
	}

	/**
	 * @return the start of today.
	 */
	public static Date today() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	/**
	 * Encodes bytes as printable characters, 6 bits to a character; undone by to8Bit.
	 */
	public static byte[] to6Bit(byte[] data) {
		return encode6(data, SIX_BIT);
	}

	/**
	 * Decodes the characters made by to6Bit.
	 */
	public static byte[] to8Bit(byte[] data) {
		return decode6(data, EIGHT_BIT);
	}

	/**
	 * Encodes bytes as characters that need no escaping in XML, 6 bits to a character; undone by
	 * to8BitXML.
	 */
	public static byte[] to6BitXML(byte[] data) {
		return encode6(data, SIX_BIT_XML);
	}

	/**
	 * Decodes the characters made by to6BitXML.
	 */
	public static byte[] to8BitXML(byte[] data) {
		return decode6(data, EIGHT_BIT_XML);
	}

	private static byte[] encode6(byte[] data, byte[] chars) {
		byte[] out = new byte[(data.length * 8 + 5) / 6];
		int bits = 0;
		int nbits = 0;
		int o = 0;
		for (byte b : data) {
			bits = (bits << 8) | (b & 0xFF);
			nbits += 8;
			while (nbits >= 6) {
				nbits -= 6;
				out[o++] = chars[(bits >> nbits) & 0x3F];
			}
		}
		if (nbits > 0) {
			out[o++] = chars[(bits << (6 - nbits)) & 0x3F];
		}
		return out;
	}

	private static byte[] decode6(byte[] data, byte[] values) {
		// Characters outside the alphabet, such as white space, are skipped.
		int count = 0;
		for (byte c : data) {
			if (values[c & 0xFF] >= 0) {
				++count;
			}
		}
		byte[] out = new byte[count * 6 / 8];
		int bits = 0;
		int nbits = 0;
		int o = 0;
		for (byte c : data) {
			int v = values[c & 0xFF];
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			nbits += 6;
			if (nbits >= 8) {
				nbits -= 8;
				if (o < out.length) {
					out[o++] = (byte) (bits >> nbits);
				}
			}
		}
		return out;
	}

	private static byte[] alphabet(String chars) {
		byte[] a = new byte[64];
		for (int i = 0; i < 64; i++) {
			a[i] = (byte) chars.charAt(i);
		}
		return a;
	}

	private static byte[] inverse(byte[] chars) {
		byte[] values = new byte[256];
		java.util.Arrays.fill(values, (byte) -1);
		for (int i = 0; i < chars.length; i++) {
			values[chars[i] & 0xFF] = (byte) i;
		}
		return values;
	}
}
