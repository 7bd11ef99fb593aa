/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DirectGraphics), written for
 * running the game in MicroEmulator. Only the members the game calls: drawPixels and getPixels
 * of short pixels in the 4444 ARGB format, with the flip manipulations.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /**
     * Draws width x height 4444 pixels at (x, y), honouring the Graphics' clip and translation.
     * With transparency the alpha nibble is kept (0 = not drawn), otherwise every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        if (width <= 0 || height <= 0)
            return;
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            int src = offset + row * scanlength;
            int dst = (flipY ? height - 1 - row : row) * width;
            for (int col = 0; col < width; col++)
            {
                int p = pixels[src + col];
                int a = transparency ? ((p >> 12) & 15) * 0x11 : 0xff;
                argb[dst + (flipX ? width - 1 - col : col)] = (a << 24)
                        | (((p >> 8) & 15) * 0x110000) | (((p >> 4) & 15) * 0x1100) | ((p & 15) * 0x11);
            }
        }
        // drawImage, not drawRGB: MicroEmulator's drawRGB ignores the clip, translation and alpha.
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads the pixels of the image this Graphics draws on, as 4444 shorts. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format)
    {
        int[] argb = new int[width * height];
        DirectUtils.getRGB(g, argb, x, y, width, height);
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                        | (((c >> 20) & 15) << 8) | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
            }
        }
    }
}
