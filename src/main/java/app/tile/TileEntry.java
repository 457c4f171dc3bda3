package app.tile;

/** A prop on the map: its sprite group and position in pixels. */
public final class TileEntry {
    public byte tileId;
    public short x;
    public short y;
}
