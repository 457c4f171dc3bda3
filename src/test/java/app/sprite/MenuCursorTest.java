/*
 * Tests MenuCursor's index movement and its window of visible rows, and PopupMenu's poll results.
 * None of these tests need the emulator; keys are fed straight through Input.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.Input;
import app.game.menu.PopupMenu;

import org.junit.Test;

public class MenuCursorTest {
    @Test
    public void wrappingCursorsGoRoundAndOthersStopAtTheEnds() {
        // The wrapping cursor has 4 entries: prev from 0 goes to 3, and next from 3 goes back to
        // 0.
        MenuCursor wrap = new MenuCursor(4, 4, true);
        wrap.prev();
        assertEquals(3, wrap.getIndex());
        wrap.next();
        assertEquals(0, wrap.getIndex());
        // Without wrapping, the 3-entry cursor stops at 0 and at 2.
        MenuCursor list = new MenuCursor(3, 5, false);
        list.prev();
        assertEquals(0, list.getIndex());
        list.next();
        list.next();
        list.next();
        assertEquals(2, list.getIndex());
    }

    @Test
    public void theVisibleRowsFollowTheIndexAndEndInMinusOnes() {
        // There are 7 entries with 5 visible. After six nexts the index is 6, and the window
        // slides to rows 2 to 6.
        MenuCursor list = new MenuCursor(7, 5, false);
        assertArrayEquals(new short[] {0, 1, 2, 3, 4}, list.getVisible());
        for (int i = 0; i < 6; i++) {
            list.next();
        }
        assertArrayEquals(new short[] {2, 3, 4, 5, 6}, list.getVisible());
        // Shrinking to 3 entries pulls the index to 2 and pads the window with -1. Shrinking to 0
        // leaves every slot -1.
        list.setCount((short) 3);
        assertEquals(2, list.getIndex());
        assertArrayEquals(new short[] {0, 1, 2, -1, -1}, list.getVisible());
        assertEquals(3, list.getScroll());
        list.setCount((short) 0);
        assertArrayEquals(new short[] {-1, -1, -1, -1, -1}, list.getVisible());
    }

    private static int poll(PopupMenu menu, int keys) {
        Input.press(keys);
        Input.release(keys);
        Input.nextFrame();
        return menu.poll();
    }

    @Test
    public void thePopupReportsTheChosenIdOrACancel() {
        PopupMenu menu = new PopupMenu();
        menu.add("使用", 0);
        menu.add("快捷键", 1);
        menu.add(" 丢弃 ", 2);
        // With no key, or after the bit-1 tap that moves from the first entry to the one with id
        // 2, poll returns 0. Confirm returns 1 with that id in selected, and cancel returns 2.
        assertEquals(0, poll(menu, 0));
        assertEquals(0, poll(menu, 1));
        assertEquals(1, poll(menu, Input.confirm));
        assertEquals(2, menu.selected);
        assertEquals(2, poll(menu, Input.cancel));
        // After clear, a single entry added with id 0 is the one confirmed.
        menu.clear();
        menu.add("快捷键", 0);
        assertEquals(1, poll(menu, Input.confirm));
        assertEquals(0, menu.selected);
    }
}
