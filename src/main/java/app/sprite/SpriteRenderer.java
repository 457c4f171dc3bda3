/*
 * Draws composite sprites from the SpriteData tables, plus UI pieces: filled rects, framed panels,
 * anchored text and a scroll-bar thumb. A packed index picks a cell, and each cell entry names a
 * sprite row that holds an image id, a source region and an optional transform. Rects are int[5]
 * with x, y, w, h at 1..4, and drawSprite centres on one. drawPiece and drawText write into shared
 * static arrays. drawGrid reads the frame ids and metrics that setMetrics stores, so setMetrics
 * must run first.
 */
package app.sprite;

import app.GameSession;
import app.graphics.Graphics2;

/**
 * Renderer for composite sprite cells and UI primitives.
 */
public abstract class SpriteRenderer {
    protected int[][] frameTable;
    protected int[] offsets;

    private static int[] rectBuffer = new int[5];
    public static int[] currentRect;

    private static int topFrame;
    private static int middleFrame;
    private static int bottomFrame;

    private static int[] metrics;
    private static int[] anchor = new int[2];

    public static void drawSpriteAt(Graphics2 g, int index, int x, int y) {
        // The three low bytes pick the cell: index 0x010203 selects cells[1][2][3].
        short[] cell = SpriteData.cells[index >> 16 & 0xff][index >> 8 & 0xff][index & 0xff];
        short[] frame = null;
        // A cell is a run of triples (sprite id, offset x, offset y), so k advances by three per
        // entry.
        for (int k = 0, n = cell.length; k < n;) {
            frame = SpriteData.sprites[cell[k++]];
            // A negative image id skips the entry's two offsets and draws nothing.
            if (frame[0] < 0) {
                ++k;
                ++k;
            } else {
                short transform;
                if (frame.length > 5) {
                    transform = frame[5];
                } else {
                    transform = 0;
                }
                short offsetX = cell[k++];
                short offsetY = cell[k++];
                if (SpriteData.images[frame[0]] != null) {
                    // frame[1..4] are the source x, y, w, h. Subtracting half the size makes the
                    // offsets place the sprite's centre. Anchor 20 is TOP|LEFT.
                    g.drawImage(SpriteData.images[frame[0]], frame[1],
                            frame[2], frame[3],
                            frame[4], x + offsetX - (frame[3] >> 1),
                            y + offsetY - (frame[4] >> 1),
                            20, transform);
                }
            }
        }
    }

    /**
     * Rects are int[5] with x, y, w, h at 1..4. Zero size makes the centring in drawSprite(rect) add
     * nothing, so (x, y) becomes the piece centre.
     */
    private static void drawPiece(Graphics2 g, int index, int x, int y) {
        rectBuffer[1] = x;
        rectBuffer[2] = y;
        rectBuffer[3] = 0;
        rectBuffer[4] = 0;

        drawSprite(g, index, rectBuffer);
    }

    public static void drawSprite(Graphics2 g, int index, int[] rect) {
        // The rect centre is the draw point: x 10 with w 20 gives 20.
        drawSpriteAt(g, index, rect[1] + (rect[3] >> 1),
                rect[2] + (rect[4] >> 1));
    }

    public static void drawLayout(Graphics2 g, int index) {
        // currentRect must be set before this is called.
        drawSprite(g, index, currentRect);
    }

    /**
     * No component is masked, so each must be in 0..255 or it spills into the next channel.
     */
    public static int packRgb(int r, int g, int b) {
        return (r << 16)
                | (g << 8) | b;
    }

    public static final void fillRect(Graphics2 g, int[] rect, int color) {
        fillRect(g, rect[1], rect[2],
                rect[3], rect[4], color);
    }

    public static final void fillRect(Graphics2 g, int x, int y, int w, int h, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(oldColor);
    }

    public static int cellCount(int index) {
        // Only the upper two index bytes are used, and the result counts the cells in that group.
        return SpriteData.cells[index >> 16 & 0xff][index >> 8 & 0xff].length;
    }

    public static int[][] getCells(int id) {
        // The key is the id in decimal; an absent id returns null.
        return (int[][]) SpriteData.cache.get(String.valueOf(id));
    }

    public static int[][] getCellsCentered(int id, int centerX, int centerY) {
        int[][] cells = (int[][]) SpriteData.cache.get(String.valueOf(id));
        if (cells == null) {
            return new int[0][0];
        }
        // Shifts each rect so a layout centred on the screen moves to centre on (centerX,
        // centerY). On a 240-wide screen, centerX 100 shifts x by -20. Element 0 is left at 0.
        int[][] translated = new int[cells.length][5];
        for (int j = 0; j < translated.length; ++j) {
            translated[j][1] = cells[j][1] + (centerX
                    - GameSession.getScreen().width / 2);
            translated[j][2] = cells[j][2] + (centerY - GameSession.getScreen().height / 2);
            translated[j][3] = cells[j][3];
            translated[j][4] = cells[j][4];
        }
        return translated;
    }

    public static void setMetrics(int[] values) {
        // values[0] is the first of three consecutive frame ids. The other metrics used are [1]
        // thumb width, [4] middle step, [6] bottom height and [7] minimum thumb height.
        topFrame = values[0];
        middleFrame = values[0] + 1;
        bottomFrame = values[0] + 2;
        metrics = values;
    }

    public static void drawGrid(Graphics2 g, int total, int selected, int visible, int[] rect) {
        int centerX = rect[1] + (rect[3] - metrics[1])
                / 2;
        int x = centerX;
        int y = rect[2];
        int thumbHeight = metrics[7];
        // The thumb is sized by the visible share. With total 10, visible 4 and track 100, the
        // thumb is 40 and the range 60. Each step is 60/9 = 6, so selected 9 moves it down 54.
        if (total != 0 && total > visible) {
            int trackHeight = rect[4];
            thumbHeight = visible * trackHeight / total;
            if (thumbHeight < metrics[7]) {
                thumbHeight = metrics[7];
            }
            int range = trackHeight - thumbHeight;
            y += range / (total - 1) * selected;
        } else {
            thumbHeight = rect[4];
        }

        // The clip keeps the repeated middle pieces inside the thumb, and the end caps are drawn
        // over them. Afterwards the clip is reset to the whole screen.
        g.setClip(x, y, metrics[1], thumbHeight);
        for (int offset = 0; offset < thumbHeight; offset += metrics[4]) {
            drawPiece(g, middleFrame, x, y + offset);
        }
        drawPiece(g, topFrame, x, y);
        drawPiece(g, bottomFrame, x, y + thumbHeight - metrics[6]);
        g.setClip(0, 0, GameSession.getScreen().width, GameSession.getScreen().height);
    }

    public static void drawText(Graphics2 g, String text, int[] rect, int align, int color, int font, int padding) {
        if (text == null) {
            return;
        }
        int textX;
        int textY;
        // Anchor point in rect for the Graphics anchor flags in align.
        switch (align) {
        // The cases are MIDP Graphics anchor sums: 3 HCENTER|VCENTER, 20 LEFT|TOP, 36 LEFT|BOTTOM
        // and 65 HCENTER|BASELINE.
        case 3:
            anchor[0] = rect[1] + (rect[3] >> 1);
            anchor[1] = rect[2] + (rect[4] >> 1);
            break;
        case 6:
            anchor[0] = rect[1];
            anchor[1] = rect[2] + (rect[4] >> 1);
            break;
        case 10:
            anchor[0] = rect[1] + rect[3];
            anchor[1] = rect[2] + (rect[4] >> 1);
            break;
        case 17:
            anchor[0] = rect[1] + (rect[3] >> 1);
            anchor[1] = rect[2];
            break;
        case 20:
            anchor[0] = rect[1];
            anchor[1] = rect[2];
            break;
        case 24:
            anchor[0] = rect[1] + rect[3];
            anchor[1] = rect[2];
            break;
        case 33:
        case 65:
            anchor[0] = rect[1] + (rect[3] >> 1);
            anchor[1] = rect[2] + rect[4];
            break;
        case 36:
            anchor[0] = rect[1];
            anchor[1] = rect[2] + rect[4];
            break;
        case 40:
            anchor[0] = rect[1] + rect[3];
            anchor[1] = rect[2] + rect[4];
            break;
        // Any other align leaves anchor holding the previous call's point.
        default:
            break;
        }
        int[] pos = anchor;
        textX = pos[0];
        textY = pos[1];
        // Padding moves the text inward from the anchored edge. Horizontally centred alignments
        // get none sideways, and 3 and 65 get none at all.
        switch (align) {
        case 6:
        case 20:
        case 36:
            textX += padding;
            break;
        case 10:
        case 24:
        case 40:
            textX -= padding;
            break;
        case 17:
            textY += padding;
            break;
        case 33:
            textY -= padding;
            break;
        default:
            break;
        }
        // -1 means the current colour, and a font of -1 means the plain drawString after setColor.
        if (color == -1) {
            color = g.getColor();
        }
        if (font != -1) {
            g.drawString(text, textX, textY, align, color, font);
        } else {
            g.setColor(color);
            g.drawString(text, textX, textY, align);
        }
    }

    public static void drawPanel(Graphics2 g, int x, int y, int w, int h, int fillColor, int outerLine, int innerLine, int innermostLine) {
        // A negative colour skips that layer. The fill is one pixel larger because drawRect covers
        // w+1 by h+1 pixels, and each inner outline is inset one pixel more.
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, w + 1, h + 1);
        }

        if (outerLine >= 0) {
            g.setColor(outerLine);
            g.drawRect(x, y, w, h);
        }
        if (innerLine >= 0) {
            g.setColor(innerLine);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        }
        if (innermostLine >= 0) {
            g.setColor(innermostLine);
            g.drawRect(x + 2, y + 2, w - 4,
                    h - 4);
        }
    }
}
