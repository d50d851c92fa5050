/*
 * Stand-in for the handset's Nokia UI API, which no registry serves. It draws 16-bit pixels
 * through the MIDP Graphics: 4444 ARGB (format 4444, alpha 0 transparent) or 444 RGB (format
 * 444). The manipulation mirrors left-right (0x2000) or top-bottom (0x4000) first, then turns
 * 90, 180 or 270 degrees counter-clockwise. getPixels reads MicroEmulator's screen back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int turn = manipulation & 0xFFF;
        boolean sideways = turn == 90 || turn == 270;
        int outWidth = sideways ? height : width;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int alpha = format == 4444 && transparency ? (pixel >> 12 & 15) * 17 : 255;
                int mx = (manipulation & 0x2000) != 0 ? width - 1 - col : col;
                int my = (manipulation & 0x4000) != 0 ? height - 1 - row : row;
                int dx = mx;
                int dy = my;
                if (turn == 90) {
                    dx = my;
                    dy = width - 1 - mx;
                } else if (turn == 180) {
                    dx = width - 1 - mx;
                    dy = height - 1 - my;
                } else if (turn == 270) {
                    dx = height - 1 - my;
                    dy = mx;
                }
                rgb[dy * outWidth + dx] = alpha << 24 | (pixel >> 8 & 15) * 0x110000
                        | (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
            }
        }
        // drawImage, unlike MicroEmulator's drawRGB, keeps to the clip and blends the alpha.
        graphics.drawImage(Image.createRGBImage(rgb, outWidth, sideways ? width : height, true), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the screen into 4444 ARGB pixels. The Graphics handed to paint is MicroEmulator's
     * DisplayGraphics, whose getImage() holds the screen; it is reached by reflection, as the
     * MIDlet's class loader may hold a copy of that interface of its own.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] rgb = new int[width * height];
        try {
            Image screen = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
            screen.getRGB(rgb, 0, width, x, y, width, height);
        } catch (Exception e) {
            throw new IllegalStateException("the screen cannot be read back: " + e);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (0xF000 | pixel >> 12 & 0xF00
                        | pixel >> 8 & 0xF0 | pixel >> 4 & 0xF);
            }
        }
    }
}
