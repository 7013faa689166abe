package com.dalrevel.pinsafe.utility.turing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class TURingRender {
	private static final String GIF = "gif";
	private static final String JPG = "jpg";

	private enum ColourStyle {
		AVERAGE_RGB {
			Color getColour(int n) {
				return TURingRender.getInstance().averageRGB[n];
			}
		}, BLACK {
			Color getColour(int n) {
				return Color.BLACK;
			}
		}, MODE_RGB {
			Color getColour(int n) {
				return TURingRender.getInstance().modeRGB[n];
			}
		}, MULTI {
			Color getColour(int n) {
				return null;
			}
		}, RANDOM {
			Color getColour(int n) {
				return null;
			}
		};
		abstract Color getColour(int n);
	}

	private static class Holder {
		private static TURingRender instance = new TURingRender();
	}

	public static TURingRender getInstance() {
		return Holder.instance;
	}

	private boolean animated;
	private boolean antiAliasing = true;
	private int[] ascents;
	private Color[] averageRGB;
	private BufferedImage[] backgrounds;
	private boolean blankTrailer;
	private int[][] charWidths;
	private ColourStyle colourStyle = ColourStyle.BLACK;
	private Font[] fonts;
	private BufferedImage frame;

	// All durations in 1/100s of a second
	private int frameDelay = 25;
	private boolean jiggling;
	private int loopCount = 0;
	private Color[] modeRGB;

	private Random random;
	private boolean singleCharacter = true;
	private boolean singleFont = true;
	// Top left of background stored within frame
	private int tlx = 0;
	private int tly = 0;
	private int turingHeight = 33;
	private int turingWidth = 280;

	private TURingRender() {
		this.random = new Random();
	}

	public String getExtension() {
		return this.animated ? GIF : JPG;
	}

	public boolean isAntiAliasing() {
		return this.antiAliasing;
	}

	public boolean isSingleCharacter() {
		return this.singleCharacter;
	}

	public boolean isSingleFont() {
		return this.singleFont;
	}

	private BufferedImage selectBackground(int bg) {
		// Choose a region in the background image randomly - assumes background
		// image is larger than required region
		BufferedImage source = this.backgrounds[bg];
		int x;
		int y;
		if ((x = source.getWidth() - this.turingWidth) > 0) {
			x = this.random.nextInt(x);
		}
		if ((y = source.getHeight() - this.turingHeight) > 0) {
			y = this.random.nextInt(y);
		}
		DataBuffer db = source.getData(new Rectangle(x, y, this.turingWidth, this.turingHeight)).getDataBuffer();
		SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.turingWidth, this.turingHeight, 3,
				3 * this.turingWidth, new int[] { 2, 1, 0 });
		WritableRaster raster = Raster.createWritableRaster(sm, db, null);
		return new BufferedImage(source.getColorModel(), raster, source.isAlphaPremultiplied(), null);
	}

	public void setBackgrounds(BufferedImage[] bgs) {
		this.backgrounds = bgs;
		this.averageRGB = new Color[this.backgrounds.length];
		this.modeRGB = new Color[this.backgrounds.length];
		int i = -1;
		while (++i < this.backgrounds.length) {
			int mp = this.backgrounds[i].getHeight() * this.backgrounds[i].getWidth();
			int[][] counts = new int[256][3];
			int red = 0;
			int green = 0;
			int blue = 0;
			int x = this.backgrounds[i].getWidth();
			while (x-- > 0) {
				int y = this.backgrounds[i].getHeight();
				while (y-- > 0) {
					int rgb = this.backgrounds[i].getRGB(x, y);
					int n;
					// Blue
					counts[n = rgb & 0XFF][0]++;
					blue += n;
					// Green
					rgb >>= 8;
					counts[n = rgb & 0XFF][1]++;
					green += n;
					// Red
					rgb >>= 8;
					counts[n = rgb & 0XFF][2]++;
					red += n;
				}
			}
			this.averageRGB[i] = new Color(red / mp, green / mp, blue / mp);
			red = green = blue = 0;
			int maxB = 0;
			int maxG = 0;
			int maxR = 0;
			int x1 = 0;
			while (x1 < 256) {
				if (counts[x1][0] > maxB) {
					blue = x1;
					maxB = counts[x1][0];
				}
				if (counts[x1][1] > maxG) {
					green = x1;
					maxG = counts[x1][1];
				}
				if (counts[x1++][2] > maxR) {
					red = x1 - 1;
					maxR = counts[x1 - 1][2];
				}
			}
			this.modeRGB[i] = new Color(red, green, blue);
		}
	}

	public void setDisplayFrame(BufferedImage frame, int tx, int ty, int width, int height) {
		this.frame = frame;
		this.tlx = tx;
		this.tly = ty;
		this.turingHeight = height;
		this.turingWidth = width;
	}

	public void setFonts(Font[] newFonts) {
		this.fonts = newFonts;
		// Must provide a rendering context to get hold of a FontMetrics object
		// before building the font dictionaries
		Graphics2D graphics = selectBackground(0).createGraphics();
		this.ascents = new int[this.fonts.length];
		this.charWidths = new int[this.fonts.length][256];
		for (int n = this.fonts.length; --n >= 0;) {
			FontMetrics m = graphics.getFontMetrics(this.fonts[n]);
			this.ascents[n] = m.getAscent();
			for (char ch = '\u0000'; ch < (char) 256; ch++) {
				this.charWidths[n][ch] = m.charWidth(ch);
			}
		}
		graphics.dispose();
	}

	public void setFrameDelay(int ms) {
		this.frameDelay = ms / 10;
	}

	public void setLoopCount(int count) {
		this.loopCount = count;
	}

	public boolean turing(String securityString, OutputStream outStream) {
		IIOMetadata metaData = null;
		ImageWriteParam iwparam = null;
		ImageWriter writer = ImageIO.getImageWritersBySuffix(this.animated ? "gif" : "jpg").next();
		MemoryCacheImageOutputStream memCache = new MemoryCacheImageOutputStream(outStream);
		writer.setOutput(memCache);
		int bgIndex = this.random.nextInt(this.backgrounds.length);
		BufferedImage clearBackground = selectBackground(bgIndex);
		BufferedImage bufferedImage = new BufferedImage(this.frame.getColorModel(), this.frame.copyData(null),
				this.frame.isAlphaPremultiplied(), null);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				this.antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setColor(this.colourStyle.getColour(bgIndex));
		if (this.animated) {
			// GIF frame metadata: frame delay plus the NETSCAPE looping extension
			IIOMetadataNode graphicsControlExtensionNode = new IIOMetadataNode("GraphicControlExtension");
			graphicsControlExtensionNode.setAttribute("disposalMethod", "none");
			graphicsControlExtensionNode.setAttribute("userInputFlag", "FALSE");
			graphicsControlExtensionNode.setAttribute("transparentColorFlag", "FALSE");
			graphicsControlExtensionNode.setAttribute("delayTime", Integer.toString(this.frameDelay));
			graphicsControlExtensionNode.setAttribute("transparentColorIndex", "255");
			IIOMetadataNode applicationExtensionNode = new IIOMetadataNode("ApplicationExtension");
			applicationExtensionNode.setAttribute("applicationID", "NETSCAPE");
			applicationExtensionNode.setAttribute("authenticationCode", "2.0");
			applicationExtensionNode.setUserObject(new byte[] { 0X1, (byte) (this.loopCount & 0XFF),
					(byte) ((this.loopCount >> 8) & 0XFF) });
			iwparam = writer.getDefaultWriteParam();
			metaData = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bufferedImage), iwparam);
			String metaFormatName = metaData.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) metaData.getAsTree(metaFormatName);
			root.appendChild(graphicsControlExtensionNode);
			IIOMetadataNode extensionsNode = new IIOMetadataNode("ApplicationExtensions");
			root.appendChild(extensionsNode);
			extensionsNode.appendChild(applicationExtensionNode);
			try {
				metaData.setFromTree(metaFormatName, root);
				writer.prepareWriteSequence(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			g2.drawImage(clearBackground, this.tlx, this.tly, this.turingWidth, this.turingHeight, null);
		}
		char[] securityChars = securityString.toCharArray();
		if (this.singleCharacter) {
			int font = this.random.nextInt(this.fonts.length);
			int fontAsc = this.ascents[font];
			int verticalOffset = (fontAsc + this.turingHeight) / 2;
			g2.setFont(this.fonts[font]);
			int jiggleH = 0;
			int jiggleV = 0;
			int firstCharOffset = this.turingWidth / securityChars.length / 2;
			int n = 0;
			int length = securityChars.length;
			int clumpWidth = this.turingWidth / securityChars.length;
			while (n < length) {
				int charWidth = this.charWidths[font][securityChars[n]];
				if (this.jiggling) {
					jiggleH = clumpWidth > charWidth ? this.random.nextInt(clumpWidth - charWidth)
							- (clumpWidth - charWidth) / 2 : 0;
					jiggleV = this.turingHeight > fontAsc ? this.random.nextInt(this.turingHeight - fontAsc)
							- (this.turingHeight - fontAsc) / 2 : 0;
				}
				if (this.animated) {
					g2.drawImage(clearBackground, this.tlx, this.tly, this.turingWidth, this.turingHeight, null);
				}
				g2.drawChars(securityChars, n, 1, firstCharOffset + n++ * this.turingWidth / length - charWidth / 2
						+ jiggleH + this.tlx, verticalOffset + jiggleV + this.tly);
				if (this.animated) {
					try {
						writer.writeToSequence(new IIOImage(bufferedImage, null, metaData), iwparam);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// n has already moved on to the next character here
				if (!this.singleFont && n < length && this.random.nextBoolean()) {
					font = this.random.nextInt(this.fonts.length);
					fontAsc = this.ascents[font];
					verticalOffset = (fontAsc + this.turingHeight) / 2;
					g2.setFont(this.fonts[font]);
				}
			}
		}
		try {
			if (this.animated) {
				if (this.blankTrailer) {
					g2.drawImage(clearBackground, this.tlx, this.tly, this.turingWidth, this.turingHeight, null);
					writer.writeToSequence(new IIOImage(bufferedImage, null, metaData), iwparam);
				}
				writer.endWriteSequence();
			}
			else {
				writer.write(bufferedImage);
			}
			memCache.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			g2.dispose();
			writer.dispose();
		}
		return true;
	}

	public BufferedImage turingOld(String securityString, boolean pinless) {
		boolean rotate = false;
		if (securityString.length() > 10) {
			securityString = securityString.substring(0, 10);
		}
		Font font = this.fonts[0];
		Color colour = Color.BLACK;
		Image bgpic = this.backgrounds[0];
		int imageWidth = bgpic.getWidth(null);
		int imageHeight = bgpic.getHeight(null);
		BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawImage(bgpic, 0, 0, imageWidth, imageHeight, null);
		BufferedImage rotatedStringOnImage = null;
		Graphics2D g3 = null;
		AffineTransform atRotate = new AffineTransform();
		AffineTransform savedTransform = null;
		if (rotate) {
			rotatedStringOnImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			g3 = (Graphics2D) rotatedStringOnImage.getGraphics();
			g3.setFont(font);
			g3.setColor(colour);
			g3.setBackground(Color.WHITE);
			g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			savedTransform = g3.getTransform();
		}
		g2.setFont(font);
		g2.setColor(colour);
		// coordinate pairs of security string
		int[] vRatio = new int[20];
		char ch[] = new char[1];
		int ch_w = 0;
		// set as half of text height
		int ch_h = g2.getFontMetrics(font).getAscent() / 2;
		double r = 0;
		int securityStringLength = securityString.length();
		int i = 0;
		while (i < securityStringLength) {
			ch[0] = securityString.charAt(i);
			ch_w = g2.getFontMetrics(font).charWidth(ch[0]) / 2;
			if (rotate) {
				r = Math.random() * Math.PI / 2;
				r = r - 45. * Math.PI / 180.;
				atRotate.setToRotation(r, 50, 50);
				g3.transform(atRotate);
				// Clear the scratch image to get rid of junk
				g3.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 1));
				g3.fillRect(0, 0, 100, 100);
				g3.setComposite(AlphaComposite.SrcOver);
				g3.drawChars(ch, 0, 1, 50 - ch_w, 50 + ch_h);
				g2.drawImage(rotatedStringOnImage, null, vRatio[2 * i] - 50, vRatio[2 * i + 1] - 50);
				g3.setTransform(savedTransform);
			}
			else {
				g2.drawChars(ch, 0, 1, vRatio[2 * i] - ch_w, vRatio[2 * i + 1] + ch_h);
			}
			i++;
		}
		return bufferedImage;
	}

	public void useAnimation(boolean b) {
		this.animated = b;
	}

	public void useAntiAliasing(boolean b) {
		this.antiAliasing = b;
	}

	public void useAverageRGB() {
		this.colourStyle = ColourStyle.AVERAGE_RGB;
	}

	public void useBlack() {
		this.colourStyle = ColourStyle.BLACK;
	}

	public void useBlankTrailer(boolean b) {
		this.blankTrailer = b;
	}

	public void useJiggling(boolean b) {
		this.jiggling = b;
	}

	public void useModeRGB() {
		this.colourStyle = ColourStyle.MODE_RGB;
	}

	public void useSingleCharacterClumps(boolean b) {
		this.singleCharacter = b;
	}

	public void useSingleFontPerImage(boolean b) {
		this.singleFont = b;
	}
}
