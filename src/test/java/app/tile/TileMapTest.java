/*
 * Loads /map.bin through TileMap on the emulated device and checks the parsed sizes, cells and
 * entries, and the colours of drawn tiles. Three pairs of drawing routes are compared pixel for
 * pixel: direct drawing against the scrolling buffer, a normal resource stream against one that
 * yields a byte at a time, and sprite and tile indices below 128 against ones above 127. The
 * static useBuffer flag is set before each load and each draw. Reflection reaches the private
 * fields spriteRefs and spriteGroups and the static tiles.
 */
package app.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.Emulator;
import app.graphics.Graphics2;
import app.image.Tile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
    private static final int GRASS = 0x46823c, WALL = 0x6e645a, PATH = 0xaa9664;

    /**
     * Refreshes the buffer for (x, y) before drawing it; the direct draws in the scrolling test
     * call draw alone.
     */
    private static Image draw(TileMap map, int x, int y) {
        Image image = Image.createImage(240, 320);
        Graphics2 g = new Graphics2(image.getGraphics());
        map.updateBuffer(x, y, false);
        map.draw(g, x, y);
        return image;
    }

    @Test
    public void loadsTheMapItsCellsAndProps() throws Exception {
        Emulator.world();
        TileMap map = TileMap.load("/map.bin", 0, 2, 240, 320);
        // The map is 640 px wide with 16 px cells. Layer 0 holds 1 at (5, 300) and at (192, 192),
        // and 0 at (300, 300).
        assertEquals(640, map.getPixelWidth());
        assertEquals(16, map.getCellHeight());
        assertEquals(1, map.getCell((byte) 0, 5, 300, false));
        assertEquals(0, map.getCell((byte) 0, 300, 300, false));
        assertEquals(1, map.getCell((byte) 0, 12 * 16, 12 * 16, false));
        assertEquals(6, map.entries.length);
        // The first of six entries is tile 0 at x 160, which is cell 10 × 16.
        assertEquals(0, map.entries[0].tileId);
        assertEquals(10 * 16, map.entries[0].x);
        // A missing resource yields null rather than an exception.
        assertNull(TileMap.load("/missing.bin", 0, 2, 240, 320));
    }

    @Test
    public void drawsDirectlyTheTilesUnderTheView() throws Exception {
        Emulator.world();
        TileMap.useBuffer = false;
        TileMap map = TileMap.load("/map.bin", 0, 2, 240, 320);
        Image image = draw(map, 100, 0);
        assertEquals(WALL, Emulator.pixel(image, 50, 5));
        assertEquals(GRASS, Emulator.pixel(image, 50, 100));
        // With the view at x 100, map column 20 begins at x 320, so its pixel at map x 323 lands
        // at screen x 223.
        assertEquals(PATH, Emulator.pixel(image, 20 * 16 - 100 + 3, 100));
        Image props = Image.createImage(240, 320);
        map.drawGroup(new Graphics2(props.getGraphics()), 100, 100, 0);
        // Group 0 drawn at (100, 100) puts a non-white pixel at (108, 90).
        assertNotEquals(0xffffff, Emulator.pixel(props, 108, 90));
    }

    @Test
    public void theBufferDrawsWhatTheDirectPathDrawsWhileScrolling() throws Exception {
        Emulator.world();
        TileMap.useBuffer = false;
        // Each map is loaded under its own setting of the flag, and the flag is switched again
        // before every draw.
        TileMap direct = TileMap.load("/map.bin", 0, 2, 240, 320);
        TileMap.useBuffer = true;
        TileMap buffered = TileMap.load("/map.bin", 0, 2, 240, 320);
        // The path takes small and large steps forward in both axes, then moves back to the start,
        // so the buffer is checked moving in each direction.
        int[][] path = {{0, 0}, {5, 3}, {40, 20}, {120, 64}, {200, 200}, {400, 320}, {390, 300}, {250, 150}, {0, 0}};
        for (int i = 0; i < path.length; i++) {
            Image expected = Image.createImage(240, 320);
            TileMap.useBuffer = false;
            direct.draw(new Graphics2(expected.getGraphics()), path[i][0], path[i][1]);
            TileMap.useBuffer = true;
            Image actual = draw(buffered, path[i][0], path[i][1]);
            // The message names the position whose frame differed.
            assertArrayEquals("at " + path[i][0] + "," + path[i][1], Emulator.area(expected, 0, 0, 240, 320), Emulator.area(actual, 0, 0, 240, 320));
        }
    }

    /** TileMap and its reader loaded anew, where a resource stream reads and skips one byte a call. */
    private static Class trickling() throws Exception {
        final ClassLoader parent = TileMapTest.class.getClassLoader();
        return new ClassLoader(parent) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes in app.tile and any ResourceLoader are defined anew from the parent's
                // .class bytes, so their resource lookups go through this loader; every other
                // class is delegated.
                if (!name.startsWith("app.tile.") && !name.endsWith(".ResourceLoader")) {
                    return super.loadClass(name, resolve);
                }
                // A class already defined here is returned, because defining the same name twice
                // in one loader throws LinkageError.
                Class c = findLoadedClass(name);
                try {
                    byte[] b = c != null ? null : Files.readAllBytes(Paths.get(parent.getResource(name.replace('.', '/') + ".class").toURI()));
                    return c != null ? c : defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Reads return at most one byte and skips move at most one, which InputStream
                // allows, so the map reader has to loop until it has every byte it asked for.
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }

                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        }.loadClass("app.tile.TileMap");
    }

    @Test
    public void aStreamThatGivesFewerBytesThanAskedLoadsTheSameMap() throws Exception {
        Emulator.world();
        TileMap.useBuffer = false;
        Image expected = Image.createImage(240, 320), actual = Image.createImage(240, 320);
        TileMap.load("/map.bin", 0, 2, 240, 320).draw(new Graphics2(expected.getGraphics()), 100, 40);
        Class c = trickling();
        // The reloaded TileMap is a different Class from the test's own, so its static flag and
        // its methods are reached by reflection.
        c.getField("useBuffer").setBoolean(null, false);
        Object map = c.getMethod("load", String.class, int.class, int.class, int.class, int.class).invoke(null, "/map.bin", 0, 2, 240, 320);
        c.getMethod("draw", Graphics2.class, int.class, int.class).invoke(map, new Graphics2(actual.getGraphics()), 100, 40);
        assertArrayEquals(Emulator.area(expected, 0, 0, 240, 320), Emulator.area(actual, 0, 0, 240, 320));
    }

    /** Reads or, with a value, sets the private field of the map or, with no map, of the class. */
    private static Object field(String name, Object map, Object... value) throws Exception {
        // getDeclaredField with setAccessible reaches private fields; with a null map, the field
        // read or set is the static one.
        Field f = TileMap.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value.length > 0) {
            f.set(map, value[0]);
        }
        return f.get(map);
    }

    @Test
    public void aGroupPieceDrawsThroughSpriteAndTileIndicesAbove127() throws Exception {
        Emulator.world();
        TileMap map = TileMap.load("/map.bin", 0, 2, 240, 320);
        byte[] refs = (byte[]) field("spriteRefs", map), piece = new byte[4], farRefs = new byte[400];
        // Group 0 is replaced by a copy of its first four bytes, a single piece, and edits to that
        // copy then change what the map draws.
        System.arraycopy(((byte[][]) field("spriteGroups", map))[0], 0, piece, 0, 4);
        ((byte[][]) field("spriteGroups", map))[0] = piece;
        Image expected = Image.createImage(240, 320), actual = Image.createImage(240, 320);
        map.drawGroup(new Graphics2(expected.getGraphics()), 100, 100, 0);
        // The piece moves to sprite 150, whose pair names tile 130, the same tile and frame.
        Tile[] registry = new Tile[200];
        // spriteRefs holds two bytes per sprite, the tile index at 2s and the frame at 2s + 1; the
        // 200-slot registry puts the piece's own tile at index 130.
        registry[130] = ((Tile[]) field("tiles", null))[refs[piece[0] * 2]];
        farRefs[300] = (byte) 130;
        farRefs[301] = refs[piece[0] * 2 + 1];
        // Sprite 150 and tile 130 do not fit in a signed byte, so both are stored as negative
        // values. The piece draws as before only if these bytes are read as 0 to 255.
        piece[0] = (byte) 150;
        field("tiles", null, (Object) registry);
        field("spriteRefs", map, farRefs);
        map.drawGroup(new Graphics2(actual.getGraphics()), 100, 100, 0);
        assertArrayEquals(Emulator.area(expected, 0, 0, 240, 320), Emulator.area(actual, 0, 0, 240, 320));
    }
}
