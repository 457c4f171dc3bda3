/*
 * Keeps a Vector of labels and a parallel Vector of Integer ids, filled through clear and add,
 * plus the highlighted position in index. poll moves that index with the up and down keys,
 * wrapping at both ends, and reports a choice or a cancel. draw paints one boxed row per entry at
 * posX, posY, with the highlighted row in another colour.
 */
package app.game.menu;

import app.Input;
import app.graphics.Graphics2;

import java.util.Vector;

/** A small list of actions shown beside the highlighted row; poll() reads its keys. */
public final class PopupMenu {
    public int selected;
    public int posX;
    public int posY;
    private final Vector labels = new Vector();
    private final Vector ids = new Vector();
    /**
     * The highlighted row; clear resets it to 0, add leaves it alone.
     */
    private int index;

    public final void clear() {
        labels.removeAllElements();
        ids.removeAllElements();
        index = 0;
    }

    public final void add(String label, int id) {
        labels.addElement(label);
        ids.addElement(new Integer(id));
    }

    public final int size() {
        return labels.size();
    }

    /** 1 when an entry is chosen (its id in selected), 2 when cancelled, else 0. */
    public final int poll() {
        if (Input.isPressed(1)) {
            Input.consume();
            // Adding size() before subtracting keeps the value non-negative: with 3 entries at
            // index 0, (0 + 3 - 1) % 3 = 2, the last row.
            index = (index + size() - 1) % size();
        } else if (Input.isPressed(2)) {
            Input.consume();
            index = (index + 1) % size();
        } else if (Input.isPressed(Input.confirm)) {
            Input.consume();
            // The id stored at the same position as the highlighted label is what the caller reads
            // from selected.
            selected = ((Integer) ids.elementAt(index)).intValue();
            return 1;
        } else if (Input.isPressed(Input.cancel)) {
            Input.consume();
            return 2;
        }
        return 0;
    }

    public final void draw(Graphics2 g) {
        int lineH = Graphics2.lineHeight() + 2;
        // Every row has the same width, three '国' glyphs plus 8 pixels, whatever the label length.
        int w = Graphics2.charWidth('国') * 3 + 8;
        for (int i = 0; i < size(); i++) {
            g.setColor(i == index ? 16776960 : 3876098);
            g.fillRect(posX, posY + i * lineH, w, lineH);
            g.setColor(16777215);
            g.drawRect(posX, posY + i * lineH, w, lineH);
            // Anchor 17 is HCENTER | TOP, so the label is centred in its box one pixel below the
            // top edge; the highlighted label is black on 0xFFFF00, the others white, and no
            // outline is drawn.
            g.drawString((String) labels.elementAt(i), posX + w / 2, posY + i * lineH + 1, 17, i == index ? 0 : 16777215, -1);
        }
    }
}
