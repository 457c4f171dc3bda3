package app.glyph;

import static org.junit.Assert.assertEquals;

import app.Emulator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Draws glyphs on MicroEmulator's headless device and reads the pixels back.
public class GlyphRendererTest {
    private static final String ZERO = "......./..###../.#...#./.#..##./.#.#.#./.##..#./.#...#./..###../.......";
    private static final String ONE = "......./...#.../..##.../...#.../...#.../...#.../...#.../..###../.......";
    private static final String TWO = "......./..###../.#...#./.....#./....#../...#.../..#..../.#####./.......";
    private static final String BLANK = "......./......./......./......./......./......./......./......./.......";

    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.world();
    }

    /** Draws c at (1, 1) on a 7x9 image filled with background and returns its pixels. */
    private static int[] draw(char c, int color, int alpha, int background) {
        Image image = Image.createImage(7, 9);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 7, 9);
        g.setColor(color);
        GlyphRenderer.setAlpha(alpha);
        GlyphRenderer.drawChar(g, c, 1, 1);
        int[] rgb = new int[7 * 9];
        image.getRGB(rgb, 0, 7, 0, 0, 7, 9);
        return rgb;
    }

    /** The image as rows: '#' for the ink colour, '.' for the background, '?' for anything else. */
    private static String shape(int[] rgb, int ink, int background) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < rgb.length; i++) {
            s.append(i > 0 && i % 7 == 0 ? "/" : "");
            s.append(rgb[i] == ink ? '#' : rgb[i] == (0xFF000000 | background) ? '.' : '?');
        }
        return s.toString();
    }

    @Test
    public void drawsTheGlyphAtXYInTheColourReducedToFourBits() {
        // 0x12AB56 keeps the high nibbles 1, A, 5, which come back as 0x11, 0xAA, 0x55.
        assertEquals(ZERO, shape(draw('0', 0x12AB56, 15, 0), 0xFF11AA55, 0));
        assertEquals(TWO, shape(draw('2', 0xFFFFFF, 15, 0), 0xFFFFFFFF, 0));
    }

    @Test
    public void passesTheAlphaFromSetAlphaWithTheInk() {
        // The pixels handed to drawRGB carry alpha nibble 8 (0x88) on the ink and 0 elsewhere.
        final int[] argb = new int[35];
        GlyphRenderer.setAlpha(8);
        GlyphRenderer.drawChar(new Graphics() {
            public int getColor() { return 0xFF0000; }
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
                System.arraycopy(rgb, offset, argb, 0, 35);
            }
        }, '1', 0, 0);
        assertEquals(0x88FF0000, argb[2]);
        assertEquals(0, argb[0]);
    }

    @Test
    public void drawsTheSameCharacterAgainAndThenAnotherThroughTheCache() {
        assertEquals(ONE, shape(draw('1', 0x00FF00, 15, 0), 0xFF00FF00, 0));
        assertEquals(ONE, shape(draw('1', 0x00FF00, 15, 0), 0xFF00FF00, 0));
        assertEquals(ZERO, shape(draw('0', 0x00FF00, 15, 0), 0xFF00FF00, 0));
        assertEquals(ONE, shape(draw('1', 0x00FF00, 15, 0), 0xFF00FF00, 0));
    }

    @Test
    public void drawsNothingForACharacterNotInTheTable() {
        assertEquals(ONE, shape(draw('1', 0xFFFFFF, 15, 0), 0xFFFFFFFF, 0));
        assertEquals(BLANK, shape(draw('A', 0xFFFFFF, 15, 0x0000FF), 0xFFFFFFFF, 0x0000FF));
        assertEquals(BLANK, shape(draw('/', 0xFFFFFF, 15, 0x0000FF), 0xFFFFFFFF, 0x0000FF));
    }
}
