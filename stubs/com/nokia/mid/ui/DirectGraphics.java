// A small stand-in for the Nokia UI API (no package is served for it), written for this project:
// only the drawPixels call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Draws ARGB 4444 pixels (format 4444, manipulation 0 only). */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
