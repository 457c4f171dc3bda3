/*
 * Drives the in-game system menu of a paused world after a new game has loaded, painting after
 * every frame because the menu picks its rows while it renders. Each test opens one tab with open,
 * then taps key bits and confirms through lists and popups. The checks then read player stats, bag
 * counts in GameTables, hotkey slots or pixel colours. Each test starts from its own new world set
 * up in newGame.
 */
package app.game.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.Input;
import app.game.Audio;
import app.graphics.Graphics2;
import app.item.Equipment;
import app.item.Item;
import app.player.Player;
import app.world.GameTables;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest {
    private Player p;

    /** A frame and a paint: the menu's rows are picked as it renders. */
    private static Image step(int keys) throws Exception {
        Emulator.frame(keys);
        // The painted image is returned so pixel checks read exactly what this frame produced.
        return Emulator.screen();
    }

    /** Opens the system menu on the given tab and gives that tab the focus. */
    private static void open(int tab) throws Exception {
        step(4096);
        // Tab numbers count bit-8 taps from the tab that bit 4096 opens on, so open(0) stays on
        // that first tab.
        for (int i = 0; i < tab; i++) {
            step(8);
        }
        step(Input.confirm);
    }

    @Before
    public void newGame() throws Exception {
        // Each test gets a newly loaded game, and that world's unitCount is set to 1 before
        // anything runs.
        Emulator.play().unitCount = 1;
        p = Player.instance;
    }

    @Test
    public void gearIsEquippedFromTheBagAndTheZeroKeyPutsItBack() throws Exception {
        Equipment sword = Equipment.get((short) 0);
        open(2);
        step(Input.confirm);
        step(Input.confirm);
        step(Input.confirm);
        // Three confirms on tab 2 take the sword from the bag into slot 0: its bag count drops to
        // 0 and stats[5] goes from 20 to 35.
        assertSame(sword, p.getEquipment((byte) 0));
        assertEquals(0, sword.count);
        assertEquals(35, p.stats[5]);
        // Key bit 16 takes it off again: slot 0 empties, the bag count returns to 1 and stats[5]
        // returns to 20.
        step(16);
        assertEquals(null, p.getEquipment((byte) 0));
        assertEquals(1, sword.count);
        assertEquals(20, p.stats[5]);
        step(Input.confirm);
        step(Input.confirm);
        // Choosing the popup's second action, one bit-2 tap down, takes the sword out of the bag
        // (count 0) without putting it in slot 0.
        step(2);
        step(Input.confirm);
        assertEquals(0, sword.count);
        assertEquals(null, p.getEquipment((byte) 0));
    }

    @Test
    public void consumablesAreUsedAndTheSpecialOneCannotBeDiscarded() throws Exception {
        // stats[1] is lowered to 100 so the effect shows; three confirms on tab 3 use item 0,
        // doubling stats[1] to 200 and dropping its count to 4.
        p.stats[1] = 100;
        open(3);
        step(Input.confirm);
        step(Input.confirm);
        step(Input.confirm);
        assertEquals(200, p.stats[1]);
        assertEquals(4, GameTables.items[0].count);
        step(Input.cancel);
        step(8);
        step(Input.confirm);
        // On the entry reached with bit 8, the popup's third action is chosen (two bit-2 taps),
        // yet items 3 and 4 both keep a count of 1.
        step(2);
        step(Input.confirm);
        step(2);
        step(Input.confirm);
        assertEquals(1, GameTables.items[4].count);
        assertEquals(1, GameTables.items[3].count);
    }

    @Test
    public void theLastOfAConsumableUsedInTheMenuLeavesItsHotkey() throws Exception {
        // Only one of item 0 is left. It is used in the menu, the three cancels return to play,
        // and key bit 64 then changes nothing: stats[1] stays 200 and the count stays at 0.
        GameTables.items[0].count = 1;
        p.stats[1] = 100;
        open(3);
        step(Input.confirm);
        step(Input.confirm);
        step(Input.confirm);
        step(Input.cancel);
        step(Input.cancel);
        step(Input.cancel);
        step(64);
        assertEquals(200, p.stats[1]);
        assertEquals(0, GameTables.items[0].count);
    }

    @Test
    public void aSkillIsAssignedToAHotkeyThatCastsItInPlay() throws Exception {
        Item sword = Item.get((short) 2);
        open(1);
        // Two bit-2 taps on tab 1 reach item 2. Two confirms lead to the slot choice, two bit-8
        // taps move to slot 2, and a confirm stores it there.
        step(2);
        step(2);
        step(Input.confirm);
        step(Input.confirm);
        step(8);
        step(8);
        step(Input.confirm);
        assertSame(sword, GameTables.hotkeys[2]);
        step(Input.cancel);
        step(Input.cancel);
        // Back in play, key bit 256 casts it: the player's mode becomes 3 and the skill's cooldown
        // is set to 30.
        step(256);
        assertEquals(3, p.getMode());
        assertEquals(30, sword.cooldown);
    }

    @Test
    public void questsWithStatesUnder100ComeFirstAndStates100To103ShowTheirIcons() throws Exception {
        open(4);
        Image first = step(0);
        // On the first row the pixel at (192, 272) is not the green icon colour; after two more
        // taps, the next three rows give green, red and green there.
        assertNotEquals(0x3ca03c, Emulator.pixel(first, 192, 272));
        step(2);
        step(2);
        assertEquals(0x3ca03c, Emulator.pixel(step(2), 192, 272));
        assertEquals(0xa03c3c, Emulator.pixel(step(2), 192, 272));
        assertEquals(0x3ca03c, Emulator.pixel(step(2), 192, 272));
    }

    @Test
    public void settingsToggleMusicAndSoundAndAskBeforeReturningToTheTitle() throws Exception {
        open(5);
        // On tab 5 the second row flips music and the third flips sound, each on its own confirm.
        step(2);
        step(Input.confirm);
        assertFalse(Audio.isMusicOn());
        step(Input.confirm);
        assertTrue(Audio.isMusicOn());
        step(2);
        step(Input.confirm);
        assertFalse(Audio.isSoundOn());
        step(2);
        step(Input.confirm);
        // Key bit 8192 at the return question keeps the game: Player.instance is unchanged and (5,
        // 5) is not the title background.
        step(8192);
        step(0);
        assertSame(p, Player.instance);
        assertNotEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
        step(Input.confirm);
        // Only after a confirm and a tap of bit 4096 does the title background 0x283450 appear at
        // (5, 5).
        step(4096);
        assertEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
    }

    @Test
    public void theSameScreenEnteredAgainAfterItsExitDrawsAsBefore() throws Exception {
        MenuScreen menu = new MenuScreen();
        Image first = Image.createImage(240, 320), again = Image.createImage(240, 320);
        // A MenuScreen is used directly, outside the world; exit followed by enter must reproduce
        // the first render below y 100.
        menu.enter();
        menu.render(new Graphics2(first.getGraphics()));
        menu.exit();
        menu.enter();
        menu.render(new Graphics2(again.getGraphics()));
        // Below the animated tabs, the attributes panel is drawn again in full.
        assertArrayEquals(Emulator.area(first, 0, 100, 240, 220), Emulator.area(again, 0, 100, 240, 220));
    }

    @Test
    public void theScrollThumbIsCentredInItsTrack() throws Exception {
        open(1);
        Image skills = step(0);
        // The track is 10 px wide from x 222 and the thumb 6 px, so the thumb covers 224 to 229.
        assertEquals(Emulator.pixel(skills, 222, 180), Emulator.pixel(skills, 231, 180));
        // The 10 px track leaves a 2 px margin on each side of the 6 px thumb, so x 222 and x 231
        // show track and x 224 and x 229 show the thumb's edges.
        assertNotEquals(Emulator.pixel(skills, 222, 180), Emulator.pixel(skills, 224, 180));
        assertNotEquals(Emulator.pixel(skills, 222, 180), Emulator.pixel(skills, 229, 180));
    }
}
