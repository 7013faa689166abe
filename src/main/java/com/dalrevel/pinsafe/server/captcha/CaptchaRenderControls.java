/*
 * Public fields holding captcha render settings that match the CaptchaRender setters. frameDelay
 * defaults to 25, while singleFont and antiAliasing default to true.
 */
package com.dalrevel.pinsafe.server.captcha;

public class CaptchaRenderControls {
	
	/* Basic controls */
	public float alpha;
	
	/* Animation captcha controls */
	public boolean animated;
	public int cycleCount;
	public int frameDelay = 25;
	public int visible;
	public AniPatterns pattern;
	
	/* Animation render controls */
	public boolean blankTrailer;
	public boolean glyphClumps = false;
	public boolean singleFont = true;
	public boolean jiggling;
	public boolean antiAliasing = true;
	
	public enum AniPatterns {
		STATIC,
		RIPPLE,
		RANDOM,
		FADEUP
	}
}
