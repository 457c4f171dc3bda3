package app.image;

import app.graphics.Graphics2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A tile sheet of the map file: the image's resource path (UTF), a byte frame count, then each
 * frame's x, y, w, h as shorts.
 */
public final class Tile {
    private Image image;
    private short[] frames;

    public static Tile read(DataInputStream in) throws IOException {
        Tile tile = new Tile();
        tile.image = Image.createImage(in.readUTF());
        tile.frames = new short[in.readByte() * 4];
        for (int i = 0; i < tile.frames.length; i++) {
            tile.frames[i] = in.readShort();
        }
        return tile;
    }

    public final void draw(Graphics2 g, int frame, int x, int y, int anchor, int transform) {
        int f = frame * 4;
        g.drawImage(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], x, y, anchor, transform);
    }
}
