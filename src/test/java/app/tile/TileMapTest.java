package app.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.Emulator;
import app.graphics.Graphics2;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
    private static final int GRASS = 0x46823c, WALL = 0x6e645a, PATH = 0xaa9664;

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
        assertEquals(640, map.getPixelWidth());
        assertEquals(16, map.getCellHeight());
        assertEquals(1, map.getCell((byte) 0, 5, 300, false));
        assertEquals(0, map.getCell((byte) 0, 300, 300, false));
        assertEquals(1, map.getCell((byte) 0, 12 * 16, 12 * 16, false));
        assertEquals(6, map.entries.length);
        assertEquals(0, map.entries[0].tileId);
        assertEquals(10 * 16, map.entries[0].x);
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
        assertEquals(PATH, Emulator.pixel(image, 20 * 16 - 100 + 3, 100));
        Image props = Image.createImage(240, 320);
        map.drawGroup(new Graphics2(props.getGraphics()), 100, 100, 0);
        assertNotEquals(0xffffff, Emulator.pixel(props, 108, 90));
    }

    @Test
    public void theBufferDrawsWhatTheDirectPathDrawsWhileScrolling() throws Exception {
        Emulator.world();
        TileMap.useBuffer = false;
        TileMap direct = TileMap.load("/map.bin", 0, 2, 240, 320);
        TileMap.useBuffer = true;
        TileMap buffered = TileMap.load("/map.bin", 0, 2, 240, 320);
        int[][] path = {{0, 0}, {5, 3}, {40, 20}, {120, 64}, {200, 200}, {400, 320}, {390, 300}, {250, 150}, {0, 0}};
        for (int i = 0; i < path.length; i++) {
            Image expected = Image.createImage(240, 320);
            TileMap.useBuffer = false;
            direct.draw(new Graphics2(expected.getGraphics()), path[i][0], path[i][1]);
            TileMap.useBuffer = true;
            Image actual = draw(buffered, path[i][0], path[i][1]);
            assertArrayEquals("at " + path[i][0] + "," + path[i][1], Emulator.area(expected, 0, 0, 240, 320), Emulator.area(actual, 0, 0, 240, 320));
        }
    }
}
