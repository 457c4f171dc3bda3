package app.tile;

import app.graphics.Graphics2;
import app.graphics.sprite.ResourceLoader;
import app.image.Tile;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds one map's cell grids and lookup tables. It draws either cell by cell or through a shared
 * wrap-around off-screen buffer.
 */
public final class TileMap {
    /** Shared tile registry indexed by tile id. */
    private static Tile[] tiles;

    private short columns;
    private short rows;
    private byte cellWidth;
    private byte cellHeight;
    private short pixelWidth;
    private short pixelHeight;

    private byte[] tileIds;
    private byte[] layerIds;
    private byte[] cellValues;

    private short viewWidth;
    private short viewHeight;

    private byte mapIndex;
    private short[] animIds;
    private short[][] animFrames;

    private byte[] tileRefs;
    private byte[] tileOffsets;
    private byte animCount;

    private byte bankIndex;
    private short[] spriteIds;
    private short[][] spriteFrames;
    private byte[] spriteRefs;
    private byte[][] spriteGroups;
    private byte spriteCount;

    public TileEntry[] entries;

    private static int startColumn;
    private static int startRow;
    private static int offsetX;
    private static int offsetY;
    private static int endColumn;
    private static int endRow;
    private static byte columnCount;
    private static byte rowCount;

    private TileMap(int width, int height) {
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    public final int getPixelWidth() {
        return pixelWidth;
    }

    public final int getPixelHeight() {
        return pixelHeight;
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    /**
     * Render a tile group at a given position.
     *
     * Each group is a list of (spriteIdx, layer, offsetX, offsetY) quads.
     * spriteRefs maps spriteIdx to a tile and its frame, which is then
     * drawn by the Tile instance in the registry.
     */
    public final void drawGroup(Graphics2 g, int x, int y, int group) {
        // Group data comes in quads; any trailing bytes short of a full quad are ignored.
        int count = spriteGroups[group].length >> 2;

        for (int index = 0; index < count; index++) {
            int ptr = index << 2;

            byte spriteIdx = spriteGroups[group][ptr++];
            byte layer = spriteGroups[group][ptr++];
            byte offsetX = spriteGroups[group][ptr++];
            byte offsetY = spriteGroups[group][ptr];

            // spriteRefs holds pairs (registry tile index, frame) per spriteIdx.
            int refIdx = (spriteIdx & 0x000000FF) << 1;
            byte tileIdx = spriteRefs[refIdx++];
            byte tileOff = spriteRefs[refIdx];

            tiles[tileIdx & 0x000000FF].draw(g, tileOff, x + offsetX, y + offsetY, 20, layer);
        }
    }

    /**
     * Load a map from the given resource.
     *
     * The file is bank-indexed: each section begins with a header that
     * lists per-bank byte offsets, so only the requested bank is read.
     *
     * After loading the raw layer data, all cells with a non-negative
     * layer id are extracted into a TileEntry[].
     */
    public static TileMap load(String path, int mapNo, int tileCount, int viewWidth, int viewHeight) {
        TileMap map = null;
        try {
            // ── Tile-loaded flags (which tiles this map needs) ─────────────
            long[] loadFlags = new long[tileCount / 64 + 1];

            // ── First offset table (read, not used) ────────────────────────
            DataInputStream in = ResourceLoader.open(path);
            // Each table holds one more offset than its stored count, so every section's length is
            // the difference of neighbouring offsets.
            int[] bankOffsets = new int[in.readByte() + 1];
            for (int index = 0; index < bankOffsets.length; index++) {
                bankOffsets[index] = in.readInt();
            }

            // ── Map layout offsets ─────────────────────────────────────────
            int[] mapOffsets = new int[in.readByte() + 1];
            for (int index = 0; index < mapOffsets.length; index++) {
                mapOffsets[index] = in.readInt();
            }

            // ── Jump to the selected map ───────────────────────────────────
            in.skipBytes(mapOffsets[mapNo]);

            // ── Layout section ─────────────────────────────────────────────
            map = new TileMap(viewWidth, viewHeight);

            map.columns = in.readShort();
            map.rows = in.readShort();
            map.cellWidth = in.readByte();
            map.cellHeight = in.readByte();
            // Pixel size is stored as a short; e.g. 200 columns of 16 px gives 3200.
            map.pixelWidth = (short) (map.columns * map.cellWidth);
            map.pixelHeight = (short) (map.rows * map.cellHeight);

            map.mapIndex = in.readByte();
            map.bankIndex = in.readByte();

            map.tileIds = new byte[map.columns * map.rows];
            in.readFully(map.tileIds);

            map.layerIds = new byte[map.columns * map.rows];
            in.readFully(map.layerIds);

            map.cellValues = new byte[map.columns * map.rows];
            in.readFully(map.cellValues);

            // After map mapNo the stream sits at offset mapNo + 1; this skips the remaining maps
            // to reach the next section. mapNo + 1 must be a valid index.
            in.skipBytes(mapOffsets[mapOffsets.length - 1] - mapOffsets[mapNo + 1]);

            // ── Animation section ──────────────────────────────────────────
            int[] animOffsets = new int[(in.readByte() & 0x000000FF) + 1];
            for (int index = 0; index < animOffsets.length; index++) {
                animOffsets[index] = in.readInt();
            }

            in.skipBytes(animOffsets[map.mapIndex]);

            map.animCount = in.readByte();
            map.animIds = new short[map.animCount];
            map.animFrames = new short[map.animCount][];

            for (int idx = 0; idx < map.animCount; idx++) {
                map.animIds[idx] = in.readShort();
                // Mark the tile as needed by this map
                loadFlags[map.animIds[idx] / 64] |= 1L << map.animIds[idx] % 64;
            }

            for (int idx = 0; idx < map.animCount; idx++) {
                short frameCount = in.readShort();
                map.animFrames[idx] = new short[frameCount];
                for (int index = 0; index < frameCount; index++) {
                    map.animFrames[idx][index] = in.readShort();
                }
            }

            // Both tables are pairs, so their length is count × 2.
            int tileRefLen = (in.readByte() & 0x000000FF) << 1;
            map.tileRefs = new byte[tileRefLen];
            in.readFully(map.tileRefs);

            int tileOffsetLen = (in.readByte() & 0x000000FF) << 1;
            map.tileOffsets = new byte[tileOffsetLen];
            in.readFully(map.tileOffsets);

            in.skipBytes(animOffsets[animOffsets.length - 1] - animOffsets[map.mapIndex + 1]);

            // ── Sprite/prop section ────────────────────────────────────────
            int[] spriteBankOffsets = new int[in.readByte() + 1];
            for (int index = 0; index < spriteBankOffsets.length; index++) {
                spriteBankOffsets[index] = in.readInt();
            }

            in.skipBytes(spriteBankOffsets[map.bankIndex]);

            map.spriteCount = in.readByte();
            map.spriteIds = new short[map.spriteCount];
            map.spriteFrames = new short[map.spriteCount][];

            for (int idx = 0; idx < map.spriteCount; idx++) {
                map.spriteIds[idx] = in.readShort();
                // Mark the tile as needed by this map
                loadFlags[map.spriteIds[idx] / 64] |= 1L << map.spriteIds[idx] % 64;
            }

            for (int idx = 0; idx < map.spriteCount; idx++) {
                short frameCount = in.readShort();
                map.spriteFrames[idx] = new short[frameCount];
                for (int index = 0; index < frameCount; index++) {
                    map.spriteFrames[idx][index] = in.readShort();
                }
            }

            // The sprite reference count is unsigned, as in the animation section; the group counts
            // below are read as signed bytes.
            int spriteRefLen = (in.readByte() & 0x000000FF) << 1;
            map.spriteRefs = new byte[spriteRefLen];
            in.readFully(map.spriteRefs);

            int groupCount = in.readByte();
            map.spriteGroups = new byte[groupCount][];
            for (int idx = 0; idx < groupCount; idx++) {
                // Each group is count × 4 bytes, one quad per piece (see drawGroup).
                int entryLen = in.readByte() << 2;
                map.spriteGroups[idx] = new byte[entryLen];
                in.readFully(map.spriteGroups[idx]);
            }

            in.skipBytes(spriteBankOffsets[spriteBankOffsets.length - 1] - spriteBankOffsets[map.bankIndex + 1]);

            // ── Tile section ───────────────────────────────────────────────
            int[] tileOffsets = new int[tileCount + 1];
            for (int idx = 0; idx < tileOffsets.length; idx++) {
                tileOffsets[idx] = in.readInt();
            }

            // tiles is static, so loading a map replaces the registry for every TileMap.
            tiles = new Tile[tileCount];
            for (int idx = 0; idx < tileCount; idx++) {
                // Only load tiles whose flag is set (i.e. tiles used by this map)
                if ((loadFlags[idx / 64] & 1L << idx % 64) != 0L) {
                    tiles[idx] = Tile.read(in);
                } else {
                    in.skipBytes(tileOffsets[idx + 1] - tileOffsets[idx]);
                }
            }

            in.close();

            // ── Pre-compute visible cell range ─────────────────────────────
            columnCount = (byte) (map.viewWidth / map.cellWidth);
            rowCount = (byte) (map.viewHeight / map.cellHeight);

            if (map.viewWidth % map.cellWidth != 0) {
                columnCount++;
            }
            if (map.viewHeight % map.cellHeight != 0) {
                rowCount++;
            }

            // Extra pad for partially-visible cells at edges
            columnCount++;
            rowCount++;

            // ── Off-screen buffer sized to the view plus a margin of cells ─
            if (useBuffer) {
                // This makes the next buffered draw do a full render.
                bufferDirty = true;
                int width;
                if (map.viewWidth % map.cellWidth == 0) {
                    width = map.viewWidth + map.cellWidth;
                } else {
                    width = (map.viewWidth / map.cellWidth + 2) * map.cellWidth;
                }
                int height;
                if (map.viewHeight % map.cellHeight == 0) {
                    height = map.viewHeight + 2 * map.cellHeight;
                } else {
                    height = (map.viewHeight / map.cellHeight + 2) * map.cellHeight;
                }
                if (width != bufferWidth || height != bufferHeight) {
                    bufferWidth = width;
                    bufferHeight = height;
                    buffer = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = new Graphics2(buffer.getGraphics());
                }
            }

            // ── Extract all cells with a layer id into the draw list ───────
            Vector cells = new Vector();

            // The scan is column-major, so entries are ordered by column, then by row. A negative
            // layer id means no entry.
            for (int col = 0; col < map.columns; col++) {
                for (int row = 0; row < map.rows; row++) {
                    int idx = row * map.columns + col;

                    byte layerId = map.layerIds[idx];
                    if (layerId >= 0) {
                        int[] cell = new int[3];
                        cell[0] = layerId;
                        cell[1] = col * map.cellWidth;
                        cell[2] = row * map.cellHeight;

                        cells.addElement(cell);
                    }
                }
            }

            map.entries = new TileEntry[cells.size()];
            for (int idx = 0; idx < map.entries.length; idx++) {
                int[] cell = (int[]) cells.elementAt(idx);

                map.entries[idx] = new TileEntry();
                map.entries[idx].tileId = (byte) cell[0];
                map.entries[idx].x = (short) cell[1];
                map.entries[idx].y = (short) cell[2];
            }

            // Only entries keeps this data from here on.
            map.layerIds = null;

        } catch (Exception e) {
            // Any read or index failure makes the whole load return null.
            e.printStackTrace();
            return null;
        }

        return map;
    }

    /**
     * Reads the cell value at pixel position (x, y); layer and useLayer2 are ignored.
     */
    public final int getCell(byte layer, int x, int y, boolean useLayer2) {
        int row = y / cellHeight;
        int col = x / cellWidth;
        int idx = row * columns + col;
        return cellValues[idx];
    }

    /**
     * entries, the static tiles and the sizes survive this call. getCell or draw after it will
     * throw.
     */
    public final void release() {
        tileIds = null;
        layerIds = null;
        cellValues = null;

        animIds = null;
        animFrames = null;

        tileRefs = null;
        tileOffsets = null;

        spriteIds = null;
        spriteFrames = null;
        spriteRefs = null;
        spriteGroups = null;
    }

    // ────────────────────────────────────────────────────────────────────────
    //  RENDER
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Render the tile map at the given scroll position (x, y).
     *
     * Computes the visible cell window, then either draws every visible
     * cell directly or, with useBuffer set, blits the wrap-around buffer
     * to the screen in up to four pieces.
     */
    public final void draw(Graphics2 g, int x, int y) {
        // The window is kept in statics shared by all maps.
        startRow = y / cellHeight;
        startColumn = x / cellWidth;
        endRow = startRow + rowCount;
        endColumn = startColumn + columnCount;

        // A negative remainder starts the first cell left of or above the origin; e.g. x = 37 with
        // 16 px cells gives column 2 and offsetX -5.
        offsetY = -(y % cellHeight);
        offsetX = -(x % cellWidth);

        if(!useBuffer) {
            // ── Direct path: draw every visible cell ───────────────────────
            for (int row = startRow; row < endRow; row++) {
                if (row < 0) continue;
                // A row past the map ends the whole draw, while a column past the map only ends
                // that row.
                if (row >= rows) return;
                final int rowBase = row * columns;
                for (int col = startColumn; col < endColumn; col++) {
                    if (col < 0) continue;
                    if (col >= columns) break;

                    final int tileId;
                    if((tileId = (tileIds[rowBase + col] & 0x000000FF)) < 0)continue;

                    // Scale offsets correctly: * cellWidth/cellHeight converts
                    // grid coords → pixel coords
                    final int drawX = (col - startColumn) * cellWidth + offsetX;
                    final int drawY = (row - startRow) * cellHeight + offsetY;

                    // 255 marks an empty cell.
                    if (tileId == 255) {
                        // Cells marked 255 are not drawn
                        continue;
                    }

                    final int refIdx = tileOffsets[tileId << 1] & 0x000000FF;
                    final int transform = tileOffsets[(tileId << 1) + 1] & 0x000000FF;

                    int refPos = refIdx << 1;
                    final int tileIdx = tileRefs[refPos++] & 0x000000FF;
                    final int frame = tileRefs[refPos] & 0x000000FF;

                    tiles[tileIdx].draw(g, frame, drawX, drawY, 20, transform);
                }
            }
        }else {
            // rX, rY are the view's top-left in ring coordinates and bX, bY its far edges. E.g.
            // buffer 192, view 176, x = 150 gives rX 150 and bX 134. That is a wrap, so the first
            // 42 px come from 150..191 and the remaining 134 px from 0.
            final int rX = x % bufferWidth;
            final int rY = y % bufferHeight;
            final int bX = (x + viewWidth) % bufferWidth;
            final int bY = (y + viewHeight) % bufferHeight;
            // Only the first draw after load forces the full render here; later strip updates need
            // updateBuffer to be called with force false.
            if (bufferDirty) {
                updateBuffer(x, y, bufferDirty);
                bufferDirty = !bufferDirty;
            }
            if (bX > rX) {
                if (bY > rY) {
                    blit(g, rX, rY, viewWidth, viewHeight, 0, 0);
                } else {
                    blit(g, rX, rY, viewWidth, viewHeight - bY, 0, 0);
                    blit(g, rX, 0, viewWidth, bY, 0, viewHeight - bY);
                }
            } else {
                if (bY > rY) {
                    blit(g, rX, rY, viewWidth - bX, viewHeight, 0, 0);
                    blit(g, 0, rY, bX, viewHeight, viewWidth - bX, 0);
                } else {
                    blit(g, rX, rY, viewWidth - bX, viewHeight - bY, 0, 0);
                    blit(g, rX, 0, viewWidth - bX, bY, 0, viewHeight - bY);
                    blit(g, 0, rY, bX, viewHeight - bY, viewWidth - bX, 0);
                    blit(g, 0, 0, bX, bY, viewWidth - bX, viewHeight - bY);
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    //  BUFFER MODE  —  pre-rendered map bitmap with wrap-around
    // ────────────────────────────────────────────────────────────────────────

    private static int bufferWidth;
    private static int bufferHeight;

    private static Image buffer;
    private static Graphics2 bufferGraphics;

    private static int lastStartColumn;
    private static int lastEndColumn;
    private static int lastStartRow;
    private static int lastEndRow;
    private static boolean bufferDirty;
    public static boolean useBuffer;

    /**
     * Update the off-screen buffer to match the given scroll position.
     *
     * When the force flag is set, the entire buffer is re-rendered from scratch.
     * Otherwise, only the newly-exposed column or row strips that have scrolled
     * into view are rendered, using the buffer's wrap-around coordinates.
     */
    public final void updateBuffer(int x, int y, boolean force) {
        if (useBuffer == false) {
            return;
        }

        int startCol;
        int endCol;
        int startRowLocal;
        int endRowLocal;

        // ── Compute the visible cell range ─────────────────────────────────
        startCol = x / cellWidth;
        // The end column is the ceiling of the view width in cells; e.g. 176/16 adds 11.
        endCol = (startCol + (viewWidth + cellWidth - 1) / cellWidth);

        startRowLocal = y / cellHeight;
        endRowLocal = (startRowLocal + (viewHeight / cellHeight) + 1);

        // ── Full re-render ─────────────────────────────────────────────────
        if (force) {
            renderRegion(startCol, startRowLocal, endCol, endRowLocal);

            // Save bounds so subsequent partial updates know what's in the buffer
            lastStartColumn = startCol;
            lastStartRow = startRowLocal;
            lastEndColumn = endCol;
            lastEndRow = endRowLocal;
        }

        // ── Horizontal scroll — render only new/scrolled columns ───────────
        if (lastStartColumn != startCol || lastEndColumn != endCol) {
            int renderStart, renderEnd;

            // Only the strip that entered is drawn; the rest of the ring still holds valid cells.
            if (lastStartColumn < startCol) {
                // Scrolling right — render the columns that just entered
                renderStart = lastEndColumn + 1;
                renderEnd = endCol;
            } else {
                // Scrolling left — render the columns that just entered
                renderStart = startCol;
                renderEnd = lastStartColumn - 1;
            }

            renderRegion(renderStart, startRowLocal, renderEnd, endRowLocal);

            lastStartColumn = startCol;
            lastEndColumn = endCol;
        }

        // ── Vertical scroll — render only new/scrolled rows ────────────────
        if (lastStartRow != startRowLocal || lastEndRow != endRowLocal) {
            int renderStart, renderEnd;

            if (lastStartRow < startRowLocal) {
                // Scrolling down — render the rows that just entered
                renderStart = lastEndRow + 1;
                renderEnd = endRowLocal;
            } else {
                // Scrolling up — render the rows that just entered
                renderStart = startRowLocal;
                renderEnd = lastStartRow - 1;
            }

            // New rows are drawn across the full current column range.
            renderRegion(startCol, renderStart, endCol, renderEnd);

            lastStartRow = startRowLocal;
            lastEndRow = endRowLocal;
        }
    }

    /**
     * Render a rectangular region of tiles into the off-screen buffer.
     *
     * Uses wrap-around coordinates so the buffer can be treated as a ring:
     * when a column or row scrolls past the right/bottom edge, it wraps
     * around to the left/top and overwrites the oldest content.
     */
    private void renderRegion(int startCol, int startRow, int endCol, int endRow) {
        // Clamp to valid map bounds
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= columns) {
            endCol = columns - 1;
        }
        if (endRow >= rows) {
            endRow = rows - 1;
        }

        // Ring positions wrap by subtraction as cells advance, so the modulo is needed only for
        // the starting cell.
        int offY = (startRow * cellHeight) % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int offX = (startCol * cellWidth) % bufferWidth;

            for (int col = startCol; col <= endCol; col++) {

                int tileId = tileIds[(columns * row) + col] & 0x000000FF;

                // Empty cells are filled with black so content left from an earlier wrap does not
                // show.
                if (tileId < 0 || tileId >= 255) {
                    bufferGraphics.setColor(0x00000000);
                    bufferGraphics.fillRect(offX, offY, cellWidth, cellHeight);

                } else {

                    // Catching per cell lets one bad reference skip only that cell.
                    try {
                        int refIdx = tileOffsets[tileId << 1] & 0x000000FF;
                        int subTile = tileOffsets[(tileId << 1) + 1] & 0x000000FF;

                        int refPos = refIdx << 1;
                        int tileIdx = tileRefs[refPos++] & 0x000000FF;
                        int frame = tileRefs[refPos] & 0x000000FF;
                        tiles[tileIdx].draw(bufferGraphics, frame, offX, offY, 20,
                                subTile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                offX += cellWidth;
                if (offX >= bufferWidth)
                    offX -= bufferWidth;
            }

            offY += cellHeight;
            if (offY >= bufferHeight)
                offY -= bufferHeight;
        }
    }

    /**
     * Blit a rectangular region from the buffer to the screen.
     *
     * Sets a clipping rectangle at the destination, draws the entire
     * buffer at the offset position, then resets the clip to the view.
     */
    private void blit(Graphics2 g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        // The whole buffer is drawn, offset so that (srcX, srcY) lands on (dstX, dstY). The clip
        // limits it to the piece and then resets to the view, not to the caller's clip.
        g.setClip(dstX, dstY, w, h);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        g.setClip(0, 0, viewWidth, viewHeight);
    }

}
