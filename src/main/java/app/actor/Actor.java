package app.actor;

import engine.unit.UnitSprite;

/**
 * Anything placed on the map: position, facing (0 +x, 1 -x, 2 +y, 3 -y), mode, stats, flags (8
 * hostile, 128 dead) and the animation it plays.
 */
public abstract class Actor {
    public int tileX;
    public int tileY;
    public int[] stats = new int[22];
    /** delays[0] is the step of the current animation frame. */
    public int[] delays = new int[1];
    public int range;
    public short homeIndex;
    public int waitTicks;
    public boolean repeatFlag;
    public final Ai ai = new Ai();
    public UnitSprite sprite;

    protected short targetX;
    protected short targetY;
    private int flags;
    private byte mode;
    private short facing;
    private short animType;
    protected short anim = -1;
    protected short frame;
    private boolean done;

    /** The thinking timer of a unit's own moves; reset gives it control back at once. */
    public static final class Ai {
        public int timer;

        public final void reset() {
            timer = 0;
        }
    }

    /** Maps an animation type and a facing to an animation of the sprite, -1 for none. */
    protected abstract short lookupAnim(short type, short sub);

    /** Steps the animation; returns true when the frame needs nothing more from the unit. */
    public boolean update() {
        done = false;
        if (sprite == null || anim < 0) {
            return false;
        }
        short[] a = sprite.anims[anim];
        if (++frame >= a[UnitSprite.FRAMES]) {
            frame = 0;
            done = true;
            onReset(anim, frame);
        }
        delays[0] = a[UnitSprite.MOVE];
        if (frame == a[UnitSprite.EVENT_FRAME]) {
            enterState((byte) a[UnitSprite.EVENT]);
        }
        return false;
    }

    /** An animation event, for example 15 opening the player's combo window. */
    protected void enterState(byte s) {
    }

    /** Called when the animation starts over. */
    protected void onReset(short anim, short frame) {
    }

    public final byte getMode() {
        return mode;
    }

    public final void setAction(byte mode) {
        this.mode = mode;
    }

    public final void setAnim(short type, short direction) {
        animType = type;
        anim = lookupAnim(type, direction);
        frame = 0;
        done = false;
        onReset(anim, frame);
    }

    /** Turns the current animation to another facing without restarting it. */
    public final void setOffset(short direction) {
        anim = lookupAnim(animType, direction);
    }

    public final boolean isDone() {
        return done;
    }

    public final short getDirection() {
        return facing;
    }

    public final byte getFacing() {
        return (byte) facing;
    }

    public final void setDirection(short facing) {
        this.facing = facing;
    }

    public final short getTargetX() {
        return targetX;
    }

    public final short getTargetY() {
        return targetY;
    }

    public final int getStat(short id) {
        return stats[id];
    }

    public final void setStat(short id, int value) {
        stats[id] = value;
    }

    public final int getEffectiveStat(short id) {
        return stats[id];
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    protected final int getFlags() {
        return flags;
    }

    protected final void setFlags(int flags) {
        this.flags = flags;
    }
}
