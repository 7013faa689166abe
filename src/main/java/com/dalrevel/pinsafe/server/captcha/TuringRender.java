/*
 * Renders CAPTCHA text to an output stream as one JPEG, or as an animated GIF when animation is
 * on. The setters store settings in a shared CaptchaRenderControls and keep the backgrounds, frame
 * definition and glyph cache that render reads. So setBackgrounds, setDisplayFrame and
 * setGlyphCache must run before render. render cuts a random background tile, prepares a frame
 * image, and places one glyph image per character. It then draws those glyphs into one or more
 * frames according to the pattern and writes them through an ImageIO writer. One Random instance
 * drives tile, font, order and jiggle choices.
 */
package com.dalrevel.pinsafe.server.captcha;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class TuringRender implements CaptchaRender {

   /**
    * Placeholder for a character whose glyph the chosen font lacks; it draws nothing, so the
    * placement array still has one entry per character and the frame loops can index it by draw
    * order.
    */
   private class BlankCharacter extends TuringCharacter {
   	
   	public BlankCharacter() {
   		super(null, 0, 0);
   	}
   	
   	@Override
   	public void draw(Graphics2D g) {
   		// do nothing
   	}
   }

   /**
    * A glyph image together with the top-left position at which it is painted onto the frame.
    */
   private class TuringCharacter {
   	
   	private int x;
   	private int y;
   	BufferedImage image;
   	
   	public TuringCharacter(BufferedImage img, int xc, int yc) {
   		x = xc;
   		y = yc;
   		image = img;
   	}
   	
   	public void draw(Graphics2D g) {
   		g.drawImage(image, AffineTransform.getTranslateInstance(x, y), null);
   	}
   }

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(TuringRender.class);
	
	private List<BufferedImage> backgrounds;
	/**
	 * Holds every rendering option the setters change; getMimeType and render both read it, so a
	 * later setter call overrides an earlier one.
	 */
	private CaptchaRenderControls controls = new CaptchaRenderControls();
	/**
	 * Supplies either a mask image with per-character centre coordinates or a frame image with a
	 * rectangle (tlx, tly, w, h) for the text.
	 */
	private CaptchaFrameDefinition defn;
	private int fontCount;
	private List<String> fontNames;
	private GlyphCache glyphCache;
	/**
	 * Shared by tile, background, font, order and jiggle choices, so results differ on every call.
	 */
	private final Random random = new Random();
	
	private static final String GIF = "gif";
	
	private static final String GIF_MIME = "image/gif";
	
	private static final String JPG = "jpeg";

	private static final String JPG_MIME = "image/jpeg";

	
	@Override
	public String getMimeType() {
		// Follows the animated flag, which setPattern and useAnimation both set, so it matches the
		// writer render picks.
		return controls.animated ? GIF_MIME : JPG_MIME;
	}
	
	/**
	 * Takes a random w-by-h window of the source; the source must be strictly larger than the tile
	 * in both directions, or nextInt gets a bound of zero or less and throws. Note the parameter
	 * order is height then width.
	 */
	private BufferedImage getTile(BufferedImage source, int h, int w) {
		int x = random.nextInt(source.getWidth() - w);
		int y = random.nextInt(source.getHeight() - h);
		
		DataBuffer buffer = source.getData(new Rectangle(x, y, w, h)).getDataBuffer();
		// Reads the copied region as three interleaved bytes per pixel, with band offsets placing
		// red at byte 2 and blue at byte 0; the source's color model is reused, so sources are
		// expected to use that byte layout.
		SampleModel model =  new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, 3, w*3, new int[]{2, 1, 0});
		
		return new BufferedImage(source.getColorModel(), Raster.createWritableRaster(model, buffer, null), source.isAlphaPremultiplied(), null);
	}
	
	@Override
	public boolean render(String text, OutputStream stream) {      
		Graphics2D fontGraphics = null;
		Graphics2D frameGraphics = null;
		MemoryCacheImageOutputStream memoryCache = null;
		IIOMetadata metadata = null;
		boolean success = true;
		ImageWriteParam writeParam = null;
		
		// Original order of characters    
		ArrayList<Integer> character = new ArrayList<Integer>(text.length());
		
		// Create an list in a random order
		if(controls.animated && controls.pattern == CaptchaRenderControls.AniPatterns.RANDOM){         
			ArrayList<Integer> remaining = new ArrayList<Integer>(text.length());
			
			for (int index = 0; index < text.length(); index++) {
				remaining.add(index);
			}
			
			//return character as the order thats precomputes in the gif
			while(remaining.size()>0){
				// Removing a random remaining index builds a permutation; for "ABC" it might yield
				// 2,0,1, so draw order n maps to text position character.get(n).
				character.add(remaining.remove(random.nextInt(remaining.size())));
			}
		} else {
			for (int index = 0; index < text.length(); index++) {
				character.add(index);
			}
		}
		
      /*
       * Create an image writer. JPEG used if not animated, GIF otherwise
       */
		ImageWriter writer = ImageIO.getImageWritersBySuffix(controls.animated ? GIF : JPG).next();		
		
		try {
			/*
			 * Create the stream and make sure we use a buffering type
			 * that uses server memory rather than dumping to files.
			 */
			memoryCache = new MemoryCacheImageOutputStream(stream);
			// Closing memoryCache in the finally block flushes pending data to the caller's stream
			// without closing that stream.
			writer.setOutput(memoryCache);
	  	
			/*
		    * Create the frame for the CAPTCHA. If it is masked then we need to 
		    * get a temporary buffered image to hold the background and then we need
		    * to write through that to the frame mask.  If the frame is a simple rectangle
		    * then we can simply pick up the top left corner and dimensions
		    */
		  // rectangular values
		  int tlx, tly, w, h;
		  
		  // temporary buffer for frame content if masked
		  BufferedImage background;
		  
		  BufferedImage frame;
  		if (defn.masked) {
  			tlx = 0;
  			tly = 0;
  			w = defn.frame.getWidth();
  			h = defn.frame.getHeight(); 
  			
  			background =
  					new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
  			Graphics2D g = background.createGraphics();
  			// The tile is frame-sized, and the mask image is composited over it with SrcAtop; the
  			// output frame starts blank and receives this combined background later.
  			g.drawImage(getTile(getRandomBackground(), h, w), 0, 0, null); 			
  			g.setComposite(AlphaComposite.SrcAtop);
  			g.drawImage(defn.frame, 0, 0, null);
  			g.dispose();
  			frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
  		} else {
  			tlx = defn.tlx;
  			tly = defn.tly;
  			w = defn.w;
  			h = defn.h;
  			background = getTile(getRandomBackground(), h, w);
  			// Copies the frame image so that painting glyphs never alters the shared definition's
  			// image.
  			frame =
  					new BufferedImage(defn.frame.getColorModel(), defn.frame.copyData(null), defn.frame.isAlphaPremultiplied(), null); 			
  		}
  		
  		/*
  		 * Create graphics that we can paint the CAPTCHA on
  		 */
  		fontGraphics = frame.createGraphics();
  		// Glyphs go through a separate Graphics with the configured alpha, so backgrounds drawn
  		// through frameGraphics stay opaque.
  		fontGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, controls.alpha));
  		frameGraphics = frame.createGraphics();
  		
  		/*
  		 * If the frame is animated we need to set up the meta data for the GIF Writer
  		 */
  		if (controls.animated) {
  			IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
  			gce.setAttribute("disposalMethod", "none");
  			gce.setAttribute("userInputFlag", "FALSE");
  			gce.setAttribute("transparentColorFlag", "FALSE");

  			// GIF delays are in hundredths of a second, matching setFrameDelay's unit.
  			gce.setAttribute("delayTime", Integer.toString(controls.frameDelay));
  			gce.setAttribute("transparentColorIndex", "255");

  			IIOMetadataNode ae = new IIOMetadataNode ("ApplicationExtension");
  			// Adds the looping application extension that GIF viewers read for repeat counts.
  			ae.setAttribute("applicationID", "NETSCAPE");
  			ae.setAttribute("authenticationCode", "2.0");

           /*
            * A cycle count of 0 indicates infinite looping  
            */
           ae.setUserObject(new byte[]{
                   0x1,
                   (byte) (controls.cycleCount & 0xFF),
                   (byte) ((controls.cycleCount >> 8) & 0xFF)
           });

           writeParam = writer.getDefaultWriteParam();
           ImageTypeSpecifier typeSpecifier =
                   new ImageTypeSpecifier(frame);
           metadata =
                   writer.getDefaultImageMetadata(typeSpecifier, writeParam);
           String metaFormatName = metadata.getNativeMetadataFormatName();
           IIOMetadataNode root =
                   (IIOMetadataNode) metadata.getAsTree(metaFormatName);
           root.appendChild(gce);
           IIOMetadataNode aes = new IIOMetadataNode("ApplicationExtensions");
           aes.appendChild(ae);
           root.appendChild(aes);
           try {
              metadata.setFromTree(metaFormatName, root);
              writer.prepareWriteSequence(null);

           } catch (IOException e) {
         	  LOGGER.error("PREPARING_WRITE_SEQUENCE", e);
         	  // Failure is recorded but rendering continues, so later writer calls may also fail
         	  // and log.
         	  success = false;
           }
  		} else {
  			/*
			 * Draw the background for a static frame.
			 */
			frameGraphics.drawImage(background, tlx, tly, w, h, null);
  		}    


  		char[] chars = text.toCharArray();

           // Glyphs are placed and drawn only inside this block, which runs when glyph clumps are
           // off.
           if (!controls.glyphClumps) {

               /*
               * Pick a font at random to render with as we are not using glyph clumps
               */

        	   Map<Character, BufferedImage> fontCache = glyphCache.getFontGlyphCache(
                	   fontNames.get(random.nextInt(fontCount)));

               /*
               * Determine starting drawing position
               */
               TuringCharacter[] tc = new TuringCharacter[chars.length];

               // Distance between characters in this frame
               int nChars = chars.length;
               // Text is split into equal-width slots; 4 characters in w=120 give slotW=30. Empty
               // text makes this divide by zero and throw ArithmeticException.
               int slotW = w / chars.length;

               for (int n = 0; n < nChars; n++) {

                   /*
                    * Pick up the glyph for this character. Remember
                    * that we broke out the glyphs in the same
                    * order but using a different font each time.
                    */
                   int charIndex = character.get(n);

                   // A character with no glyph in the current font becomes a blank entry rather
                   // than failing.
                   BufferedImage glyph = fontCache.get(chars[charIndex]);

                   if (glyph == null) {
                       tc[n] = new BlankCharacter();

                   } else {

                       int gH = glyph.getHeight();
                       int gW = glyph.getWidth();

                       int tX;
                       int tY;
                       int jX = 0;
                       int jY = 0;

                       if (defn.masked) {
                           // Masked frames centre each glyph on the coordinate pair stored at
                           // coords[2i] and coords[2i+1]; a centre of (40,30) with a 20x10 glyph
                           // gives the top-left corner (30,25).
                           tX = defn.coords[charIndex << 1] - (gW >> 1);
                           tY = defn.coords[(charIndex << 1) + 1] - (gH >> 1);
                       } else {
                           if (controls.jiggling) {
                               if (slotW > gW) {
                                   // if the slotW is > gW, then gW is lessthen slotW so you can jiggle left and right
                                   jX = random.nextInt(slotW - gW) - ((slotW - gW) >> 1);
                               }
                               if (h > gH) {
                                   // if h is > gH, then gH is less than h so you can jiggle up and down
                                   jY = random.nextInt(h - gH) - ((h - gH) >> 1);
                               }
                           }
                           // Position comes from the text index, not the draw order, so a shuffled
                           // animation still shows each letter in its own slot; charIndex 2, slotW
                           // 30, gW 20 gives tlx+65.
                           tX = tlx + slotW * charIndex + ((slotW - gW) >> 1);
                           tY = tly + ((h - gH) >> 1);
                       }

                       tc[n] = new TuringCharacter(glyph, tX + jX, tY + jY);
                       // Unless single-font mode is on, each placed glyph has an even chance of
                       // switching the font used for the characters after it.
                       if (!controls.singleFont && n < nChars - 1 && random.nextBoolean()) {
                           fontCache =
                                   glyphCache.getFontGlyphCache(fontNames.get(random.nextInt(fontCount)));
                       }
                   }
               }

               // Sliding patterns need extra frames for the window to slide in and out; 5
               // characters with 3 visible give 7 frames.
               int numberOfFrames = controls.animated && (controls.pattern == CaptchaRenderControls.AniPatterns.RIPPLE || controls.pattern == CaptchaRenderControls.AniPatterns.FADEUP)
                       ? chars.length + controls.visible - 1 : chars.length;

               for (int n = 0; n < numberOfFrames; n++) {

                   /*
                   * If it is animated then we clear the frame with the background
                   * once per frame.  If this is not animated we retain what is there
                   */
                   if (controls.animated) {
                       // FADEUP clears only the first frame, so earlier glyphs stay on the frame
                       // and accumulate; RIPPLE and RANDOM start every frame from the background.
                       if (controls.pattern != CaptchaRenderControls.AniPatterns.FADEUP || n == 0) {
                           frameGraphics.drawImage(background, tlx, tly, w, h, null);
                       }

                       if (controls.pattern == CaptchaRenderControls.AniPatterns.RIPPLE || controls.pattern == CaptchaRenderControls.AniPatterns.FADEUP) {
                           for (int c = 0; c < controls.visible; c++) {
                               // Draws the window of up to visible glyphs ending at n; at n=6 with
                               // 5 characters and 3 visible only tc[4] is drawn.
                               if (n - c >= 0 && n - c < chars.length) {
                                   tc[n - c].draw(fontGraphics);
                               }
                           }

                       } else if (controls.pattern == CaptchaRenderControls.AniPatterns.RANDOM) {

                    	   int c = 0;
                    	   int f = c + n;
                           for (; c < controls.visible; c++) {
                               // Draws visible consecutive entries starting at n, wrapping to 0;
                               // with 4 characters, 2 visible and n=3 it draws tc[3] then tc[0].
                               tc[f].draw(fontGraphics);
                               f = f >= chars.length - 1 ? 0 : f + 1;
                           }
                       }

                       try {
                           writer.writeToSequence(new IIOImage(frame, null, metadata), writeParam);
                       } catch (IOException e) {
                     	  LOGGER.error("ADDING_ANIMATION_FRAME", e);
                     	  success = false;
                       }
                   } else {
                       // A static image has one glyph drawn per iteration, and all accumulate on
                       // the single frame.
                       tc[n].draw(fontGraphics);
                   }
               }

           }
           
           try {
               if (controls.animated) {
                   if (controls.blankTrailer) {
                       // The trailer repaints only the background, ending the cycle on an empty
                       // frame.
                       frameGraphics.drawImage(background, tlx, tly, w, h, null);
                       writer.writeToSequence(new IIOImage(frame, null, metadata), writeParam);
                   }

                   writer.endWriteSequence();

               } else {
                   writer.write(frame);
               }
           } catch (IOException e) {
               LOGGER.error("WRITING_FINAL_IMAGE", e);
               success = false;
           }


           } finally {
			// Cleanup runs even after an exception, and a failure to flush the cache also marks
			// the render as failed.
			if (memoryCache != null) {
				try {
					memoryCache.close();
				} catch (IOException e) {
		      	LOGGER.error("FLUSHING_IMAGE_CACHE", e);
		      	success = false;
		      }
			}
			
			if (fontGraphics != null) {
				fontGraphics.dispose();
			}
			if (frameGraphics != null) {
				frameGraphics.dispose();
			}
			writer.dispose();
	
	   }
	   return success;

	}
	
	public BufferedImage getRandomBackground() {
		// Picks uniformly among the supplied backgrounds; an empty list makes nextInt throw.
		return backgrounds.get(random.nextInt(backgrounds.size()));
	}
	
	@Override
	public void setBackgrounds(List<BufferedImage> list) {
		backgrounds = list;
	}

	@Override
	public void setCycleCount(int count) {
		controls.cycleCount = count;
	}

	@Override
	public void setDisplayFrame(CaptchaFrameDefinition frame) {
		defn = frame;
	}

	@Override
	public void setFrameDelay(int hundredths) {
		controls.frameDelay = hundredths;
	}

	@Override
	public void setGlyphCache(GlyphCache cache) {
		glyphCache = cache;
		// Font count and names are read once here, so render uses the fonts present when the cache
		// was set.
		fontCount = glyphCache.getFontCount();
		fontNames = glyphCache.getFontNames();
	}

	@Override
	public void setPattern(String patternName) {
		// Matching ignores case; null or any unrecognised name selects a static, non-animated
		// image.
		if (patternName != null) {
			if (patternName.equalsIgnoreCase("RANDOM")) {
				controls.pattern = CaptchaRenderControls.AniPatterns.RANDOM;
				controls.animated = true;
			} else if (patternName.equalsIgnoreCase("FADEUP")) {
				controls.pattern = CaptchaRenderControls.AniPatterns.FADEUP;
				controls.animated = true;
			} else if (patternName.equalsIgnoreCase("RIPPLE")) {
				controls.pattern = CaptchaRenderControls.AniPatterns.RIPPLE;
				controls.animated = true;
			} else {
				controls.pattern = CaptchaRenderControls.AniPatterns.STATIC;
				controls.animated = false;
			}
		} else {
			controls.pattern = CaptchaRenderControls.AniPatterns.STATIC;
			controls.animated = false;
		}
	}

	@Override
	public void setTextAlpha(float alpha) {
		controls.alpha = alpha;
	}

	@Override
	public void setVisibleCharacters(int count) {
		controls.visible = count;
	}

	@Override
	public void useAnimation(boolean yes) {
		// Sets the animated flag without changing the pattern, so calling it after setPattern
		// overrides the flag that setPattern chose.
		controls.animated = yes;
	}

	@Override
	public void useBlankTrailer(boolean yes) {
		controls.blankTrailer = yes;
	}

	@Override
	public void useGlyphClumps(boolean yes) {
		controls.glyphClumps = yes;
	}

	@Override
	public void useJiggling(boolean yes) {
		controls.jiggling = yes;
	}

	@Override
	public void useSingleFontPerImage(boolean yes) {
		controls.singleFont = yes;
	}

}
