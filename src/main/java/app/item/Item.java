/*
 * A skill record, looked up by id in GameTables.skills. As a Hotkeyable, kind() returns 1 and
 * count() returns 0, so a slot shows no count for it. Like gear and consumables, its icon is an
 * animation of the unit sprite at unitIds[2].
 */
package app.item;

import app.GameSession;
import app.graphics.Graphics2;
import app.world.GameTables;

/** A skill. type 3 is the light-body toggle; kind is the animation type it plays. */
public final class Item extends Effect implements Hotkeyable {
    private final short id;
    public String name;
    public int cost;
    public short kind;
    public byte type;
    public int value;
    /**
     * Not set by the constructor, so a new skill starts with cooldown 0; level also starts at 0.
     */
    public int cooldown;
    public int cooldownMax;
    public byte level;
    public short nextId;
    public boolean hotkeyable;
    private final byte icon;

    public Item(int id, String name, String description, int cost, int kind, int type, int value, int cooldownMax,
            int nextId, boolean hotkeyable, int icon) {
        this.id = (short) id;
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.kind = (short) kind;
        this.type = (byte) type;
        this.value = value;
        this.cooldownMax = cooldownMax;
        this.nextId = (short) nextId;
        this.hotkeyable = hotkeyable;
        this.icon = (byte) icon;
    }

    public static Item get(short id) {
        // A direct index, so an id outside GameTables.skills throws
        // ArrayIndexOutOfBoundsException.
        return GameTables.skills[id];
    }

    public final short getId() {
        return id;
    }

    public final byte[] info() {
        // Returns a new array on each call; 2 selects unitIds[2] and icon selects the animation.
        return new byte[] {2, icon};
    }

    public final int kind() {
        return 1;
    }

    public final int count() {
        return 0;
    }

    public final void draw(Graphics2 g, int x, int y) {
        GameSession s = GameSession.current();
        s.getUnitSprite(s.unitIds[2]).draw(g, icon, 0, x, y, false);
    }
}
