/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DirectUtils), written for running
 * the game in MicroEmulator. Only the members the game calls.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    // MicroEmulator's mutable images have no alpha, so each image made by createImage keeps
    // the PNG's own ARGB pixels here, for getPixels.
    private static final Map pixelsOf = new WeakHashMap();

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }

    /**
     * A mutable image holding the PNG's pixels. Decoded with ImageIO, which accepts a chunk whose
     * CRC is stale (the game copies a palette over the PLTE data, as the phone allowed).
     */
    public static Image createImage(byte[] data, int offset, int length)
    {
        BufferedImage png;
        try
        {
            png = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        }
        catch (IOException e)
        {
            png = null;
        }
        if (png == null)
            throw new IllegalArgumentException("cannot decode image");
        int w = png.getWidth(), h = png.getHeight();
        int[] argb = png.getRGB(0, 0, w, h, null, 0, w);
        Image image = Image.createImage(w, h);
        image.getGraphics().drawImage(Image.createRGBImage(argb, w, h, true), 0, 0,
                Graphics.TOP | Graphics.LEFT);
        synchronized (pixelsOf)
        {
            pixelsOf.put(image, argb);
        }
        return image;
    }

    /**
     * ARGB of the given area of the image that g draws on. MicroEmulator's Graphics has a public
     * getImage(); it is called by reflection because a MIDlet may not link to emulator classes.
     */
    static void getRGB(Graphics g, int[] argb, int x, int y, int width, int height)
    {
        Image image;
        try
        {
            image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("no image behind this Graphics");
        }
        int[] kept;
        synchronized (pixelsOf)
        {
            kept = (int[]) pixelsOf.get(image);
        }
        if (kept == null)
        {
            image.getRGB(argb, 0, width, x, y, width, height);
            return;
        }
        int w = image.getWidth();
        for (int row = 0; row < height; row++)
            System.arraycopy(kept, (y + row) * w + x, argb, row * width, width);
    }
}
