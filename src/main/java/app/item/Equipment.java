/*
 * One piece of gear, looked up by id in the shared GameTables.equipment array. Only the id and
 * icon are final; the stats and the bag count are public and can change. draw paints the icon as
 * an animation of the unit sprite at unitIds[2].
 */
package app.item;

import app.GameSession;
import app.graphics.Graphics2;
import app.world.GameTables;

/** Gear for one of four slots (0 weapon, 1 armour, 2 and 3 trinkets); count is how many the bag holds. */
public final class Equipment {
    private final short id;
    public String name;
    public String description;
    public byte slot;
    /** Added to player stats 2, 5, 6, 15 and 18. */
    public short atk;
    public short def;
    public short spd;
    public short mp;
    public short hpBonus;
    public int count;
    private final byte icon;

    public Equipment(int id, String name, String description, int slot, int atk, int def, int spd, int mp,
            int hpBonus, int count, int icon) {
        // The casts narrow the int arguments, so values outside the short or byte range wrap
        // around.
        this.id = (short) id;
        this.name = name;
        this.description = description;
        this.slot = (byte) slot;
        this.atk = (short) atk;
        this.def = (short) def;
        this.spd = (short) spd;
        this.mp = (short) mp;
        this.hpBonus = (short) hpBonus;
        this.count = count;
        this.icon = (byte) icon;
    }

    public static Equipment get(short id) {
        // A direct array index, so id must be a valid position in GameTables.equipment.
        return GameTables.equipment[id];
    }

    public final short getId() {
        return id;
    }

    public final void draw(Graphics2 g, int x, int y) {
        GameSession s = GameSession.current();
        // The icon byte picks the animation, drawn at frame 0 and not mirrored; getUnitSprite
        // loads the sprite on first use and reuses it afterwards.
        s.getUnitSprite(s.unitIds[2]).draw(g, icon, 0, x, y, false);
    }
}
