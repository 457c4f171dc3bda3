/*
 * Drives a new game through Emulator frames, each given an input code, and checks the Player,
 * Enemy and table state that results: walking and walls, falling, skill cost and combo chaining,
 * enemy hits and dodging, hotkeys with cooldowns, and save and continue. Each test starts from
 * Emulator.play() and most trim world.unitCount so that only the units it needs are counted.
 * Player.instance, GameTables and item cooldowns are static, so each check reads them straight
 * after the frames that change them.
 */
package app.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.Input;
import app.item.Equipment;
import app.item.Item;
import app.player.Enemy;
import app.player.Player;

import org.junit.Test;

public class PlayTest {
    /** A new game with one enemy, placed 20 pixels right of the player. */
    private static Enemy enemyBeside() throws Exception {
        GameWorld world = Emulator.play();
        // Trimming unitCount to 2 leaves the first two slots counted; slot 1 must hold an Enemy or
        // the cast on the next line throws ClassCastException.
        world.unitCount = 2;
        Enemy enemy = (Enemy) world.units[1];
        enemy.tileX = Player.instance.tileX + 20;
        enemy.tileY = Player.instance.tileY;
        return enemy;
    }

    @Test
    public void thePlayerWalksAndWallsStopHim() throws Exception {
        GameWorld world = Emulator.play();
        world.unitCount = 1;
        Player p = Player.instance;
        Emulator.hold(8, 5);
        // The expected position is 320 + 4 * 6 = 344 after the hold.
        assertEquals(320 + 4 * 6, p.tileX);
        p.tileX = 60;
        p.tileY = 100;
        Emulator.hold(8, 10);
        // The hold ends at 78 rather than further right, where the test expects a wall to stop
        // him.
        assertEquals(78, p.tileX);
        Emulator.frame(0);
        assertEquals(0, p.getMode());
        p.tileX = 300;
        p.swiftActive = true;
        Emulator.frame(8);
        Emulator.frame(0);
        Emulator.frame(8);
        Emulator.frame(0);
        Emulator.frame(0);
        // The double tap with swiftActive set is expected to leave the player in mode 2 at 300 + 2
        // * 12 = 324.
        assertEquals(2, p.getMode());
        assertEquals(300 + 2 * 12, p.tileX);
    }

    @Test
    public void aFallenPlayerGoesBackToTheTitle() throws Exception {
        Enemy enemy = enemyBeside();
        Player p = Player.instance;
        // Life 1 makes the enemy's first hit fatal; the loop runs at most 60 frames and stops once
        // the pixel at (5, 5) shows the expected colour.
        p.stats[1] = 1;
        // Once the fatal hit lands, the menu key cannot open the menu while the player falls.
        for (int i = 0; i < 60 && Emulator.pixel(Emulator.screen(), 5, 5) != 0x283450; i++) {
            Emulator.frame(p.hasFlag(128) ? 4096 : 0);
        }
        assertTrue(p.hasFlag(128));
        assertEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
    }

    @Test
    public void aSkillCostsInnerPowerAndAShortfallIsOverdrawn() throws Exception {
        GameWorld world = Emulator.play();
        world.unitCount = 1;
        Player p = Player.instance;
        p.stats[3] = 2;
        // With only 2 power the skill on input 32 still starts (mode 3); power drops to 0 and the
        // shortfall is taken from stats[16], which ends at 99.
        Emulator.frame(32);
        assertEquals(3, p.getMode());
        assertEquals(0, p.stats[3]);
        assertEquals(99, p.stats[16]);
        // Ten idle frames let the skill finish before the next attempt.
        for (int i = 0; i < 10; i++) {
            Emulator.frame(0);
        }
        // With no power and only 2 in stats[16] the skill does not start and stats[16] stays at 2.
        p.stats[3] = 0;
        p.stats[16] = 2;
        Emulator.frame(32);
        assertEquals(0, p.getMode());
        assertEquals(2, p.stats[16]);
    }

    @Test
    public void aSecondStrikeInTheComboWindowChainsTheNextCard() throws Exception {
        GameWorld world = Emulator.play();
        world.unitCount = 1;
        Player p = Player.instance;
        Emulator.frame(32);
        assertSame(p.deck[0], p.item);
        Emulator.frame(0);
        Emulator.frame(0);
        // The second strike, two frames after the first, falls inside the combo window and takes
        // deck[1].
        Emulator.frame(32);
        Emulator.frame(0);
        Emulator.frame(0);
        assertEquals(3, p.getMode());
        assertSame(p.deck[1], p.item);
        // Both strikes are paid for: 100 - 4 - 6 = 90.
        assertEquals(100 - 4 - 6, p.stats[3]);
    }

    @Test
    public void enemiesStrikeThePlayerWhoStrikesBackOrDodges() throws Exception {
        Enemy enemy = enemyBeside();
        Player p = Player.instance;
        // Waits up to 10 frames for the enemy's hit to bring life down from 300.
        for (int i = 0; i < 10 && p.stats[1] == 300; i++) {
            Emulator.frame(0);
        }
        // Life 300 - (25 - 5) = 280 is expected, with the player in mode 4.
        assertEquals(300 - (25 - 5), p.stats[1]);
        assertEquals(4, p.getMode());
        for (int i = 0; i < 5 && p.getMode() != 0; i++) {
            Emulator.frame(0);
        }
        // Input 8 then 32 moves toward the enemy and strikes, so its life should drop to 120 - (20
        // + 10 - 2) = 92.
        Emulator.frame(8);
        Emulator.frame(0);
        Emulator.frame(32);
        for (int i = 0; i < 3; i++) {
            Emulator.frame(0);
        }
        assertEquals(120 - (20 + 10 - 2), enemy.stats[1]);
        // With swiftActive and stats[8] at 100 the next enemy attack is expected to end in mode 8
        // with life unchanged.
        p.swiftActive = true;
        p.stats[8] = 100;
        int life = p.stats[1];
        for (int i = 0; i < 40 && p.getMode() != 8; i++) {
            Emulator.frame(0);
        }
        assertEquals(8, p.getMode());
        assertEquals(life, p.stats[1]);
    }

    @Test
    public void hotkeysUseTheirItemOrSkillAndCooldownsCountDown() throws Exception {
        GameWorld world = Emulator.play();
        world.unitCount = 1;
        Player p = Player.instance;
        p.stats[1] = 100;
        // Input 64 uses a hotkey item: life goes from 100 to 200 and items[0].count is expected to
        // be 4.
        Emulator.frame(64);
        assertEquals(200, p.stats[1]);
        assertEquals(4, GameTables.items[0].count);
        Item sword = Item.get((short) 2);
        // Input 128 fires the sword, setting its cooldown to 30; after five frames the cooldown
        // has fallen, and a second press while it runs leaves stats[3] unchanged.
        Emulator.frame(128);
        assertEquals(3, p.getMode());
        assertEquals(30, sword.cooldown);
        for (int i = 0; i < 5; i++) {
            Emulator.frame(0);
        }
        int cooldown = sword.cooldown;
        assertTrue(cooldown < 30);
        int power = p.stats[3];
        Emulator.frame(128);
        assertEquals(power, p.stats[3]);
    }

    @Test
    public void returningToTheTitleSavesAndContinueBringsThePlayerBack() throws Exception {
        GameWorld world = Emulator.play();
        Player p = Player.instance;
        p.tileX = 100;
        p.tileY = 200;
        p.equip(Equipment.get((short) 1), (byte) 0);
        GameTables.gold = 555;
        p.useItem(Item.get((short) 3));
        // This input sequence leads back to the title, which is expected to write the ARPG_GAME
        // record.
        Emulator.frame(4096);
        Emulator.frame(4);
        Emulator.frame(Input.confirm);
        Emulator.frame(1);
        Emulator.frame(Input.confirm);
        Emulator.frame(4096);
        assertTrue(world.hasRecord("ARPG_GAME", 1));
        // GameTables.init() runs between save and continue, so the values checked below are those
        // the load leaves in place.
        GameTables.init();
        Emulator.frame(8);
        Emulator.frame(Input.confirm);
        // Twenty-one idle frames give the continue time to finish.
        for (int i = 0; i < 21; i++) {
            Emulator.frame(0);
        }
        Player back = Player.instance;
        // Continue builds a new Player rather than reusing the old one.
        assertNotSame(p, back);
        assertEquals(100, back.tileX);
        assertEquals(200, back.tileY);
        assertEquals(p.stats[5], back.stats[5]);
        assertEquals(50, back.stats[8]);
        assertTrue(back.swiftActive);
        assertSame(Equipment.get((short) 1), back.getEquipment((byte) 0));
        // The equipped item is not counted in equipment[1] after the reload.
        assertEquals(0, GameTables.equipment[1].count);
        assertEquals(555, GameTables.gold);
        assertEquals(4, back.cards.size());
        assertEquals(2, back.deck.length);
    }
}
