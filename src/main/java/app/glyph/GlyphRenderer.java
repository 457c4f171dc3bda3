package app.glyph;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

// Draws glyphs through Nokia's DirectGraphics.drawPixels in ARGB 4444 format.
// drawChar() finds the character by binary search, so the character table is sorted.
// The glyphs come from /glyphs.txt; its characters other than blanks are, in order: the glyph width
// and height (one digit each), then for each character in code order the character itself and its
// rows of pixels ('#' ink, anything else clear).
public final class GlyphRenderer {
    private GlyphRenderer() {}

    private static int alpha;
    private static int cachedIndex = -1;

    private static short[] glyphCodes = new short[0];
    private static short[] glyphShapes = new short[0]; // -1 for ink, 0 for clear, glyph after glyph
    private static short[] glyphPixels = new short[0]; // the shapes in the colour glyphTint
    private static short glyphTint;
    private static int glyphW, glyphH;

    static {
        short[] renderCfg = {
            -1040, -1295, -1550, -1805, -2060, -2315,
            -2570, -2825, -3080, -3335, -3590, -3845
        };
    }

    static {
        try {
            InputStream in = GlyphRenderer.class.getResourceAsStream("/glyphs.txt");
            StringBuffer t = new StringBuffer();
            for (int b; (b = in.read()) >= 0; ) {
                if (b > ' ') {
                    t.append((char) b);
                }
            }
            in.close();
            glyphW = t.charAt(0) - '0';
            glyphH = t.charAt(1) - '0';
            int size = glyphW * glyphH;
            int n = (t.length() - 2) / (size + 1);
            glyphCodes = new short[n];
            glyphShapes = new short[n * size];
            glyphPixels = new short[n * size];
            for (int i = 0; i < n; i++) {
                int p = 2 + i * (size + 1);
                glyphCodes[i] = (short) t.charAt(p);
                for (int k = 0; k < size; k++) {
                    glyphShapes[i * size + k] = (short) (t.charAt(p + 1 + k) == '#' ? -1 : 0);
                }
            }
        } catch (IOException e) {
            // No glyphs: every character draws nothing.
        }
    }

    public static final short charIndex(char c) {
        if (c < '\u007f') {
            return 0;
        }
        return 0;
    }

    /**
     * Look the character up, then draw its pixels at (x, y).
     */
    public static final void drawChar(Graphics g, char c, int x, int y) {
        // Snapshot current drawing state.
        int savedColor = g.getColor();

        /*
         * Binary-search for the character in the character table, with a one-entry
         * cache to skip repeated lookups for the same character.
         */
        short[] charCodes = glyphCodes;
        int lo, mid, hi;
        short target = (short) c;
        // A hit on the one-entry cache skips the search; on a miss cachedIndex stays -1 unless the
        // search finds the character.
        if (cachedIndex < 0 || charCodes[cachedIndex] != target) {
            cachedIndex = -1;
            lo = 0;
            hi = charCodes.length - 1;
            mid = -1;
            while (lo <= hi) {
                // Shift binds looser than +, so this is (lo + hi) >> 1, the midpoint.
                mid = lo + hi >> 1;
                if (charCodes[mid] == target) {
                    cachedIndex = mid;
                    break;
                } else if (charCodes[mid] > target) {
                    hi = mid - 1;
                } else if (charCodes[mid] < target) {
                    lo = mid + 1;
                }
            }
        }

        // A character not in the table draws nothing.
        if (cachedIndex < 0) {
            return;
        }

        int offset = cachedIndex * glyphW * glyphH;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Ink in savedColor's RGB, 4 bits a channel, under the alpha nibble that setAlpha stored.
        short colour = (short) ((alpha << 8) | (savedColor >> 12 & 0xf00)
                | (savedColor >> 8 & 0xf0) | (savedColor >> 4 & 0xf));
        if (colour != glyphTint) {
            for (int i = 0; i < glyphShapes.length; i++) {
                glyphPixels[i] = (short) (glyphShapes[i] & colour);
            }
            glyphTint = colour;
        }
        short[] pixels = glyphPixels;

        dg.drawPixels(pixels,
                true, offset, glyphW,
                x, y, glyphW, glyphH,
                0, 4444);
    }

    /**
     * Clamps to the 4-bit range 0..15 and keeps it in the high nibble of a byte; e.g. 20 is stored
     * as 240 and -3 as 0.
     */
    public static void setAlpha(int alpha) {
        if (alpha >= 16) {
            alpha = 15;
        } else if (alpha < 0) {
            alpha = 0;
        }
        GlyphRenderer.alpha = alpha << 4;
    }
}
