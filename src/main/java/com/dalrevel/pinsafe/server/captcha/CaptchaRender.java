/*
 * Contract for drawing a text string as a captcha image and writing it to an output stream. The
 * setters supply glyphs, backgrounds, a display frame, the animation pattern, cycle count and
 * frame delay, and layout flags such as clumping, jiggling and text alpha. getMimeType reports the
 * format of the image written.
 */
package com.dalrevel.pinsafe.server.captcha;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

/**
 * Renders text into a captcha style image.
 */
public interface CaptchaRender {
	/**
	 * The image bytes go to out, and a boolean result is returned.
	 */
	public boolean render(String text, OutputStream out);
	public void setVisibleCharacters(int numOfLetters);
	public void useAnimation(boolean animation);
	public void setGlyphCache(GlyphCache glyphCache);
	public void setBackgrounds(List<BufferedImage> backgrounds);
	public void setDisplayFrame(CaptchaFrameDefinition displayFrame);
	public void setPattern(String pattern);
	public void setCycleCount(int cycleCount);
	public void setFrameDelay(int delay);
	public void useGlyphClumps(boolean clumpedText);
	public void useBlankTrailer(boolean blankTrailer);
	public void useSingleFontPerImage(boolean singleFontPerImage);
	public void useJiggling(boolean jiggling);
	public void setTextAlpha(float alpha);
	public String getMimeType();
}
