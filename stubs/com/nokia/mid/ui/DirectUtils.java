// A small stand-in for the Nokia UI API (no package is served for it), written for this project:
// drawPixels turns ARGB 4444 shorts into ARGB 8888 ints and draws them with Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        int p = pixels[offset + j * scanlength + i];
                        // Each nibble n (A R G B) becomes the byte n * 17.
                        for (int k = 0; k < 4; k++) {
                            argb[j * width + i] |= ((p >> 4 * k) & 15) * 17 << 8 * k;
                        }
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
