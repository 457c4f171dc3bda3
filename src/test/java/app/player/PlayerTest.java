/*
 * Tests Player's stat rules on a freshly loaded game by calling update, changeStamina, changeMana,
 * gainExp, equip, useItem and lookupAnim directly instead of pressing keys. Each test sets a stat
 * or an item, performs one action, then compares stats entries, bag counts, the skill lists and
 * hotkeys with expected numbers. Some expected values are written as sums or products so that
 * their parts show.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.item.Equipment;
import app.item.Item;
import app.world.GameTables;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {
    private Player p;

    @Before
    public void newGame() throws Exception {
        Emulator.play().unitCount = 1;
        p = Player.instance;
    }

    @Test
    public void innerPowerRecoversEveryTenFrames() {
        // From 50, nine updates leave stats[3] unchanged and the tenth adds 5.
        p.stats[3] = 50;
        for (int i = 0; i < 9; i++) {
            p.update();
        }
        assertEquals(50, p.stats[3]);
        p.update();
        assertEquals(55, p.stats[3]);
        // With swiftActive set, the next ten updates add only 4, from 55 to 59.
        p.swiftActive = true;
        for (int i = 0; i < 10; i++) {
            p.update();
        }
        assertEquals(59, p.stats[3]);
    }

    @Test
    public void innerPowerStaysWithinItsCaps() {
        // changeStamina clamps stats[3] to the range 0 to 100.
        p.changeStamina(1000);
        assertEquals(100, p.stats[3]);
        p.changeStamina(-1000);
        assertEquals(0, p.stats[3]);
        p.stats[3] = 90;
        // From 90, stats[3] falls to 70 to match stats[16] after changeMana(-30); stats[16] itself
        // is clamped to the range 0 to 100.
        p.changeMana(-30);
        assertEquals(70, p.stats[16]);
        assertEquals(70, p.stats[3]);
        p.changeMana(1000);
        assertEquals(100, p.stats[16]);
        p.changeMana(-1000);
        assertEquals(0, p.stats[16]);
    }

    @Test
    public void experienceIsScaledCappedByRealmAndRaisesTheCaps() {
        // With stats[18] at 120, gainExp(50) gives stats[9] 60, that is 50 × 120 / 100; stats[4]
        // rises by 6 and stats[10] becomes 600.
        p.stats[18] = 120;
        p.gainExp(50);
        assertEquals(60, p.stats[9]);
        assertEquals(100 + 6, p.stats[4]);
        assertEquals(600, p.stats[10]);
        // A further gain stops stats[9] at maxStamina[0], the cap while stats[17] is 0.
        p.gainExp(100);
        assertEquals(GameTables.maxStamina[0], p.stats[9]);
    }

    @Test
    public void equippingAddsBonusesAndSwapsTheOldPieceBackIntoTheBag() {
        Equipment sword = Equipment.get((short) 0), iron = Equipment.get((short) 1), cloth = Equipment.get((short) 2);
        // The sword adds 15 to a base stats[5] of 20. Equipping iron into the same slot replaces
        // that with iron's 30 and returns the sword to the bag, first in slot 0's list.
        p.equip(sword, (byte) 0);
        assertEquals(20 + 15, p.stats[5]);
        assertEquals(0, sword.count);
        p.equip(iron, (byte) 0);
        assertEquals(20 + 30, p.stats[5]);
        assertEquals(1, sword.count);
        assertEquals(0, GameTables.listEquipment((byte) 0)[0].getId());
        p.equip(cloth, (byte) 1);
        assertEquals(350, p.stats[2]);
        // With stats[1] at the 350 cap, unequipping the cloth lowers stats[2] to 300 and pulls
        // stats[1] down to it.
        p.stats[1] = 350;
        p.unequip((byte) 1);
        assertEquals(300, p.stats[2]);
        assertEquals(300, p.stats[1]);
        assertEquals(1, cloth.count);
    }

    @Test
    public void theBreakthroughPillRaisesTheRealmOnlyAtItsEdgeAndUpgradesSkills() {
        app.item.Equipment2 pill = GameTables.items[3];
        // At stats[17] 0, without the cloth and the experience, the pill is refused and the realm
        // stays 0.
        assertFalse(p.useItem(pill));
        assertEquals(0, p.stats[17]);
        p.equip(Equipment.get((short) 2), (byte) 1);
        p.gainExp(100);
        assertTrue(p.useItem(pill));
        assertEquals(1, p.stats[17]);
        // The breakthrough triples the part of stats[2] above 50: (350 − 50) × 3 + 50 = 950.
        // stats[1] is filled to it, and stats[9] is set to 300.
        assertEquals((350 - 50) * 3 + 50, p.stats[2]);
        assertEquals(p.stats[2], p.stats[1]);
        assertEquals(300, p.stats[9]);
        assertEquals(0, pill.count);
        // The skills are upgraded in place: cards 0, 2 and 4, deck[1] and hotkeys[1] now hold
        // items 5, 7, 4, 6 and 7.
        assertSame(Item.get((short) 5), p.cards.elementAt(0));
        assertSame(Item.get((short) 7), p.cards.elementAt(2));
        assertSame(Item.get((short) 4), p.cards.elementAt(4));
        assertSame(Item.get((short) 6), p.deck[1]);
        assertSame(Item.get((short) 7), GameTables.hotkeys[1]);
    }

    @Test
    public void theLightBodySkillTogglesTheDodgeChance() {
        Item light = Item.get((short) 3);
        // The first use turns swiftActive on and adds 30 to stats[8]. A second use at once is
        // refused, so the cooldown is cleared before the third use turns it off and restores 20.
        assertTrue(p.useItem(light));
        assertTrue(p.swiftActive);
        assertEquals(20 + 30, p.stats[8]);
        assertFalse(p.useItem(light));
        light.cooldown = 0;
        p.useItem(light);
        assertFalse(p.swiftActive);
        assertEquals(20, p.stats[8]);
    }

    @Test
    public void animationsAreLookedUpByTypeAndFacing() {
        // lookupAnim maps a type and second argument to an animation index, or -1 where there is
        // none, as for type 10.
        assertEquals(0, p.lookupAnim((short) 0, (short) 1));
        assertEquals(2, p.lookupAnim((short) 0, (short) 3));
        assertEquals(31, p.lookupAnim((short) 17, (short) 2));
        assertEquals(-1, p.lookupAnim((short) 10, (short) 0));
        try {
            p.lookupAnim((short) 1, (short) 4);
            // Reached only if no exception is thrown, and it fails the test: a second argument of
            // 4 must fall outside the table.
            assertTrue(false);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    @Test
    public void aSkillRequestWithAnEmptyDeckLeavesThePlayerIdle() {
        p.deck = new Item[0];
        // A skill request with no skills in the deck ends, after one update, in mode 0.
        p.setState(20, -1);
        p.update();
        assertEquals(0, p.getMode());
    }
}
