/*
 * A consumable's data, filled by the constructor into public fields, with uses starting at 1 and
 * delay at 0. As a Hotkeyable it tells a hotkey slot how to show it: info points the icon at
 * sprite unitIds[2] with the image byte as the animation, kind() returns 0 so the slot shows a
 * count, and count() returns the bag count. draw paints that same icon.
 */
package app.item;

import app.GameSession;
import app.graphics.Graphics2;

/**
 * A consumable of category 0 (medicine) or 1 (special). slot 0..3 makes it the breakthrough pill
 * of that realm; kind 1 is never discarded; icon is the name shown.
 */
public final class Equipment2 extends Effect implements Hotkeyable {
    public final short id;
    public String icon;
    public byte category;
    public int hpUp;
    public int staminaUp;
    public int atkUp;
    public int ratio;
    public int regen;
    public byte slot;
    /**
     * Only delayMax comes from the constructor; delay starts at 0.
     */
    public int delay;
    public int delayMax;
    public int uses;
    public boolean canUse;
    public boolean canHotkey;
    public byte kind;
    public int count;
    private final byte image;

    public Equipment2(int id, String icon, String description, int category, int hpUp, int staminaUp, int atkUp,
            int ratio, int regen, int slot, int delayMax, boolean canUse, boolean canHotkey, int kind, int count,
            int image) {
        this.id = (short) id;
        this.icon = icon;
        this.description = description;
        this.category = (byte) category;
        this.hpUp = hpUp;
        this.staminaUp = staminaUp;
        this.atkUp = atkUp;
        this.ratio = ratio;
        this.regen = regen;
        this.slot = (byte) slot;
        this.delayMax = delayMax;
        // Every new consumable starts with one use, whatever the other arguments are.
        this.uses = 1;
        this.canUse = canUse;
        this.canHotkey = canHotkey;
        this.kind = (byte) kind;
        this.count = count;
        this.image = (byte) image;
    }

    public final byte[] info() {
        // A new array on each call, so the caller may keep or change it; {2, image} means sprite
        // unitIds[2], animation image.
        return new byte[] {2, image};
    }

    public final int kind() {
        return 0;
    }

    public final int count() {
        return count;
    }

    public final void draw(Graphics2 g, int x, int y) {
        GameSession s = GameSession.current();
        // Draws the same icon that info() describes, at frame 0 and not mirrored.
        s.getUnitSprite(s.unitIds[2]).draw(g, image, 0, x, y, false);
    }
}
