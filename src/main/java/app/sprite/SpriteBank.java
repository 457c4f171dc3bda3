/*
 * Parses a bank's text resource in one pass. Images and sprites go straight into the shared
 * SpriteData arrays; cell lines are collected for later. Each layout's rect list is stored in
 * SpriteData.cache under a key built by SpriteRenderer.packRgb(bank, group, cell). A second pass
 * turns the collected cell lines into a group-by-cell table of piece arrays at
 * SpriteData.cells[bank]. release clears that table and the bank's layout keys; readLines and
 * split are the text helpers load relies on.
 */
package app.sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads sprite bank n from the text resource /bankN.txt into SpriteData. Its lines:
 * "image i path", "sprite i image x y w h [transform]", "cell group cell [sprite dx dy]...",
 * "layout group cell" followed by its "rect x y w h" lines; '#' starts a comment line. Image and
 * sprite indices are global, so banks loaded together use separate ranges.
 */
public final class SpriteBank {
    private SpriteBank() {
    }

    /** Loads the whole bank; group and cell are -1 for "all", the only use. */
    public static void load(int bank, int group, int cell) {
        // Cell lines wait until the end, because the table sizes (groups, and cells per group) are
        // known only after every line has been read.
        Vector cellLines = new Vector();
        Vector layout = null;
        String key = null;
        // One more than the highest group number seen.
        int groups = 0;
        try {
            Vector lines = readLines("/bank" + bank + ".txt");
            for (int i = 0; i < lines.size(); i++) {
                String[] t = split((String) lines.elementAt(i));
                if (t.length == 0 || t[0].startsWith("#")) {
                    continue;
                }
                if (t[0].equals("image")) {
                    SpriteData.images[Integer.parseInt(t[1])] = Image.createImage(t[2]);
                } else if (t[0].equals("sprite")) {
                    short[] sprite = new short[t.length - 2];
                    for (int k = 0; k < sprite.length; k++) {
                        sprite[k] = Short.parseShort(t[k + 2]);
                    }
                    SpriteData.sprites[Integer.parseInt(t[1])] = sprite;
                } else if (t[0].equals("cell")) {
                    cellLines.addElement(t);
                    groups = Math.max(groups, Integer.parseInt(t[1]) + 1);
                } else if (t[0].equals("layout")) {
                    // A new layout line closes the previous layout; on the first one key is still
                    // null, and store does nothing.
                    store(key, layout);
                    // The packed number is kept as a decimal string; release parses it back and
                    // compares its bits from 16 up with the bank.
                    key = String.valueOf(SpriteRenderer.packRgb(bank, Integer.parseInt(t[1]), Integer.parseInt(t[2])));
                    layout = new Vector();
                } else if (t[0].equals("rect")) {
                    int[] rect = new int[5];
                    // rect[0] is the rect's position within its layout, and rect[1] to rect[4] are
                    // x, y, w and h.
                    rect[0] = layout.size();
                    for (int k = 1; k < 5; k++) {
                        rect[k] = Integer.parseInt(t[k]);
                    }
                    layout.addElement(rect);
                }
            }
            // Stores the last layout, which no later layout line closes.
            store(key, layout);
        } catch (IOException e) {
            e.printStackTrace();
            // If an image fails to load midway, what was set before that line stays set, and
            // cells[bank] is not replaced.
            return;
        }
        short[][][] table = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            int count = 0;
            for (int i = 0; i < cellLines.size(); i++) {
                String[] t = (String[]) cellLines.elementAt(i);
                if (Integer.parseInt(t[1]) == g) {
                    // A group's size is one more than its highest cell number, so cells with no
                    // line in between stay empty arrays.
                    count = Math.max(count, Integer.parseInt(t[2]) + 1);
                }
            }
            table[g] = new short[count][0];
            for (int i = 0; i < cellLines.size(); i++) {
                String[] t = (String[]) cellLines.elementAt(i);
                if (Integer.parseInt(t[1]) == g) {
                    // Pieces are the words after "cell group cell", flattened: "cell 0 2 5 10 -4"
                    // gives cell 2 of group 0 the array {5, 10, -4}.
                    short[] pieces = new short[t.length - 3];
                    for (int k = 0; k < pieces.length; k++) {
                        pieces[k] = Short.parseShort(t[k + 3]);
                    }
                    table[g][Integer.parseInt(t[2])] = pieces;
                }
            }
        }
        SpriteData.cells[bank] = table;
    }

    /** Drops the bank's cells and layouts. */
    public static void release(int bank, int group, int cell) {
        SpriteData.cells[bank] = null;
        // Keys are collected first and removed afterwards, so the Hashtable is not changed while
        // its enumeration is running.
        Vector keys = new Vector();
        for (Enumeration e = SpriteData.cache.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Picks the keys whose value, shifted right 16 bits, equals the bank.
            if ((Integer.parseInt(key) >> 16) == bank) {
                keys.addElement(key);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            SpriteData.cache.remove(keys.elementAt(i));
        }
    }

    private static void store(String key, Vector layout) {
        if (key != null) {
            int[][] rects = new int[layout.size()][];
            // Copies the Vector into an int[][], so the cache holds a plain array of {index, x, y,
            // w, h} rects.
            layout.copyInto(rects);
            SpriteData.cache.put(key, rects);
        }
    }

    /** The lines of a UTF-8 text resource. */
    public static Vector readLines(String path) throws IOException {
        InputStream in = SpriteBank.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Gathers every byte before decoding, so a multi-byte UTF-8 character split across reads
        // is still decoded whole.
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // Splitting at '\n' and then trimming also drops any '\r'; a trailing newline leaves a
            // last empty line, which load skips.
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        return lines;
    }

    /** Splits a line at spaces. */
    public static String[] split(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            // Runs of spaces and tabs count as one separator, and i == length closes the last
            // word: " a  b " gives {a, b}.
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] out = new String[words.size()];
        words.copyInto(out);
        return out;
    }
}
