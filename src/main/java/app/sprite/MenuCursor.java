/*
 * Tracks a selected index and top, the first visible row, over count entries. prev and next move
 * the index, wrapping at the ends only when wrap is set. Each move, like setCount, calls follow,
 * which scrolls top just far enough to keep the index on screen. getVisible turns top into the row
 * indices to draw. loadImage is a separate helper that returns null when the image cannot be
 * loaded.
 */
package app.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** A selection over count entries, of which visibleRows show at a time. */
public final class MenuCursor {
    private short count;
    private final short visibleRows;
    private final boolean wrap;
    private short index;
    private short top;

    public MenuCursor(int count, int visibleRows, boolean wrap) {
        this.count = (short) count;
        this.visibleRows = (short) visibleRows;
        this.wrap = wrap;
    }

    public final int getIndex() {
        return index;
    }

    /** The entry count. */
    public final int getScroll() {
        return count;
    }

    public final int getVisibleRows() {
        return visibleRows;
    }

    public final void prev() {
        if (index > 0) {
            index--;
        } else if (wrap && count > 0) {
            index = (short) (count - 1);
        }
        follow();
    }

    public final void next() {
        if (index < count - 1) {
            index++;
        } else if (wrap) {
            index = 0;
        }
        follow();
    }

    public final void reset() {
        index = 0;
        top = 0;
    }

    public final void setCount(short count) {
        this.count = count;
        if (index >= count) {
            // Shrinking the count pulls the index to the new last entry; a count of 0 sets it to
            // 0.
            index = (short) (count > 0 ? count - 1 : 0);
        }
        follow();
    }

    /** The indices of the visible rows, -1 past the end. */
    public final short[] getVisible() {
        short[] rows = new short[visibleRows];
        for (int i = 0; i < rows.length; i++) {
            // Rows past the last entry hold -1: with count 2, visibleRows 4 and top 0 the result
            // is {0, 1, -1, -1}.
            rows[i] = (short) (top + i < count ? top + i : -1);
        }
        return rows;
    }

    private void follow() {
        // With visibleRows 4 and top 2, index 6 sets top to 6 - 4 + 1 = 3, so rows 3 to 6 show;
        // moving up to index 1 sets top to 1.
        if (index < top) {
            top = index;
        } else if (index >= top + visibleRows) {
            top = (short) (index - visibleRows + 1);
        }
        // If the window then runs past the end, top is pulled back so the window ends at the last
        // entry: with count 5, visibleRows 4 and top 3, top becomes 1.
        if (top > 0 && top + visibleRows > count) {
            top = (short) Math.max(0, count - visibleRows);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing or unreadable image prints the trace and returns null, so callers get null
            // rather than an exception.
            e.printStackTrace();
            return null;
        }
    }
}
