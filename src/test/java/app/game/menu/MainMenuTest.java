/*
 * Checks the title menu two ways: by driving a MainMenu object directly through handleInput and
 * drawMenu, and by stepping the whole paused game world one frame at a time through Emulator and
 * reading pixels from its painted screens. Keys are pressed and released before Input.nextFrame or
 * a world frame, so each step sees exactly one tap. Most assertions compare pixel colours with the
 * named constants or with an earlier capture rather than reading menu fields, so the drawing
 * coordinates are part of what each test fixes.
 */
package app.game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.Input;
import app.game.Audio;
import app.graphics.Graphics2;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest {
    private static final int BACKGROUND = 0x283450;
    private static final int ARROW = 0x5a3c1e;
    private static final int BAR = 0xe6c83c;

    /**
     * Press, release, then advance Input one frame, so that handleInput sees a single tap of these
     * bits; the menu's result byte is returned as is.
     */
    private static byte press(MainMenu menu, int keys) {
        Input.press(keys);
        Input.release(keys);
        Input.nextFrame();
        return menu.handleInput();
    }

    /**
     * Draws the whole menu on a new 240x320 image but keeps only the 140x24 block at (50, 260),
     * where the selected entry's label differs from entry to entry.
     */
    private static int[] label(MainMenu menu) {
        Image image = Image.createImage(240, 320);
        menu.drawMenu(new Graphics2(image.getGraphics()));
        return Emulator.area(image, 50, 260, 140, 24);
    }

    @Test
    public void entriesCycleAndConfirmStartsANewGame() throws Exception {
        // Starts the shared emulated device if an earlier test has not, before any image is
        // created.
        Emulator.world();
        MainMenu menu = new MainMenu();
        menu.loadSaveState();
        int[] first = label(menu);
        // Key bit 4 changes the label while handleInput returns 0, so moving alone chooses
        // nothing.
        assertEquals(0, press(menu, 4));
        assertFalse(Arrays.equals(first, label(menu)));
        // One tap of bit 8 brings back the first label, so bits 4 and 8 move the selection in
        // opposite directions.
        press(menu, 8);
        assertTrue(Arrays.equals(first, label(menu)));
        press(menu, 8);
        press(menu, 8);
        // Two steps past the first entry, the label holds at least one strongly red pixel (red
        // above 200, green below 80).
        assertTrue(Arrays.stream(label(menu)).anyMatch(c -> (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 80));
        // Two taps of bit 4 return to the first entry, where confirm makes handleInput return 1.
        press(menu, 4);
        press(menu, 4);
        assertEquals(1, press(menu, Input.confirm));
    }

    @Test
    public void musicAndSoundToggle() throws Exception {
        Emulator.fresh();
        // Five taps of bit 8 on a fresh title screen reach the entry whose confirm flips music;
        // the test expects music on at the start, so the first confirm turns it off and the second
        // turns it back on.
        for (int i = 0; i < 5; i++) {
            Emulator.frame(8);
        }
        Emulator.frame(Input.confirm);
        assertFalse(Audio.isMusicOn());
        Emulator.frame(Input.confirm);
        assertTrue(Audio.isMusicOn());
        // The next entry down flips sound in the same way.
        Emulator.frame(8);
        Emulator.frame(Input.confirm);
        assertFalse(Audio.isSoundOn());
    }

    @Test
    public void continueWithoutASaveShowsTheNoticeUntilConfirm() throws Exception {
        Emulator.fresh();
        // One tap of bit 8 and a confirm bring up the notice, which covers the pixel at (42, 154)
        // with a colour other than BACKGROUND.
        Emulator.frame(8);
        Emulator.frame(Input.confirm);
        assertNotEquals(BACKGROUND, Emulator.pixel(Emulator.screen(), 42, 154));
        // Neither a movement tap nor cancel closes the notice; only the confirm below does, after
        // which the background shows at that pixel again.
        Emulator.frame(8);
        Emulator.frame(Input.cancel);
        assertNotEquals(BACKGROUND, Emulator.pixel(Emulator.screen(), 42, 154));
        Emulator.frame(Input.confirm);
        assertEquals(BACKGROUND, Emulator.pixel(Emulator.screen(), 42, 154));
    }

    @Test
    public void dialogsScrollWithinTheTextAndCloseOnCancel() throws Exception {
        Emulator.fresh();
        // Forty segments, each ending in '&', give a text that starts scrollable: at the top only
        // the lower arrow is drawn.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("第").append(i).append("行&");
        }
        MainMenu.loadPanel();
        Image image = Image.createImage(240, 320);
        Graphics2 g = new Graphics2(image.getGraphics());
        // showDialog returns 0 while the dialog stays open; the lower arrow sits at (120, 283) and
        // the upper one at (120, 39).
        assertEquals(0, MainMenu.showDialog(g, "帮助", text.toString(), 1));
        assertEquals(ARROW, Emulator.pixel(image, 120, 283));
        assertNotEquals(ARROW, Emulator.pixel(image, 120, 39));
        // Holding bit 2 for 200 frames scrolls to the end and stops there: afterwards only the
        // upper arrow is drawn.
        Input.press(2);
        for (int i = 0; i < 200; i++) {
            Input.nextFrame();
            MainMenu.showDialog(g, "帮助", text.toString(), 1);
        }
        Input.release(2);
        Input.nextFrame();
        MainMenu.showDialog(g, "帮助", text.toString(), 1);
        assertNotEquals(ARROW, Emulator.pixel(image, 120, 283));
        assertEquals(ARROW, Emulator.pixel(image, 120, 39));
        // Holding bit 1 while the dialog is given a one-character text, then one tap of bit 2,
        // leaves neither arrow drawn, so a text that fits shows no scroll marks after a long text
        // had been scrolled.
        Input.press(1);
        for (int i = 0; i < 200; i++) {
            Input.nextFrame();
            MainMenu.showDialog(g, "帮助", "短", 1);
        }
        Input.release(1);
        Input.press(2);
        Input.nextFrame();
        MainMenu.showDialog(g, "帮助", "短", 1);
        Input.release(2);
        Input.nextFrame();
        MainMenu.showDialog(g, "帮助", "短", 1);
        assertNotEquals(ARROW, Emulator.pixel(image, 120, 283));
        assertNotEquals(ARROW, Emulator.pixel(image, 120, 39));
        Input.press(Input.cancel);
        Input.release(Input.cancel);
        Input.nextFrame();
        // Cancel makes showDialog return 1.
        assertEquals(1, MainMenu.showDialog(g, "帮助", "短", 1));
    }

    @Test
    public void loadingShowsATipAndABarRisingTo100BeforePlay() throws Exception {
        Emulator.fresh();
        // Confirm on the fresh title screen opens the loading screen: the pixel at (15, 110) is
        // its panel colour 0x46321e, and the 200x76 tip area holds pixels of other colours.
        Emulator.frame(Input.confirm);
        Image loading = Emulator.screen();
        assertEquals(0x46321e, Emulator.pixel(loading, 15, 110));
        assertTrue(Arrays.stream(Emulator.area(loading, 20, 126, 200, 76)).anyMatch(c -> (c & 0xffffff) != 0x46321e));
        for (int i = 0; i < 10; i++) {
            Emulator.frame(0);
        }
        loading = Emulator.screen();
        // After ten frames the bar colour reaches x 100 on row 262 but not yet x 210.
        assertEquals(BAR, Emulator.pixel(loading, 100, 262));
        assertNotEquals(BAR, Emulator.pixel(loading, 210, 262));
        // Twelve more frames, twenty-two after the confirm, reach play: the top-left pixel is not
        // black, and the pixel at (120, 300) differs from the loading screen's.
        for (int i = 0; i < 12; i++) {
            Emulator.frame(0);
        }
        Image play = Emulator.screen();
        assertNotEquals(0, Emulator.pixel(play, 5, 5));
        assertNotEquals(Emulator.pixel(loading, 120, 300), Emulator.pixel(play, 120, 300));
    }
}
