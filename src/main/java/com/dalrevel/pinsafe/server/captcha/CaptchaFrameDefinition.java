/*
 * Mutable holder pairing a frame image with either a rectangle (w, h, tlx, tly) or a coordinate
 * array; the coordinate form alone marks itself masked.
 */
package com.dalrevel.pinsafe.server.captcha;

import java.awt.image.BufferedImage;

public class CaptchaFrameDefinition
{

    public BufferedImage frame;
    public int w, h, tlx, tly;
    public int[] coords;
    public boolean masked;

    public CaptchaFrameDefinition()
    {
    }

    /**
     * Height comes before width in the parameters, unlike the field order; masked stays false and
     * coords stays null.
     */
    public CaptchaFrameDefinition(BufferedImage frame, int h, int w,
            int tlx, int tly)
    {

        this.frame = frame;
        this.h = h;
        this.tlx = tlx;
        this.tly = tly;
        this.w = w;
    }

    public CaptchaFrameDefinition(BufferedImage frame, int[] coords)
    {
        this.frame = frame;
        this.coords = coords;
        // Only this constructor sets masked; the rectangle fields keep their default of zero.
        masked = true;
    }

}
