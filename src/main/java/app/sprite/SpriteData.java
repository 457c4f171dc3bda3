package app.sprite;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The loaded sprite banks. cells[bank][group][cell] is a list of (sprite, offsetX, offsetY)
 * triples; sprites[i] is (image, x, y, w, h[, transform]); cache maps String.valueOf(packed id) to
 * a layout, int[n][5] with x, y, w, h at 1..4.
 */
public final class SpriteData {
    public static short[][][][] cells = new short[8][][][];
    public static short[][] sprites = new short[512][];
    public static Image[] images = new Image[64];
    public static Hashtable cache = new Hashtable();

    private SpriteData() {
    }
}
