package app.player;

import app.actor.Actor;
import app.graphics.Graphics2;
import app.graphics.shape.Tile;
import app.item.Item;
import app.render.Renderer;
import app.util.Probability;
import engine.unit.UnitSprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fighting unit. Stats: 1 life, 2 its cap, 3 inner power, 4 its cap, 5 attack, 6 defence, 7
 * dash step, 8 dodge chance, 16 inner power's current cap, 17 realm.
 */
public abstract class Unit extends Actor {
    public Item item;
    public Item[] deck;
    public Actor[] targets = new Actor[4];
    public int count;
    private boolean hidden;
    private byte knockDirection;
    private byte knockStep;

    /** Places the unit from its world data {x, y, facing, ...} and sets its stats. */
    public final void init(short[] data) {
        tileX = data[0];
        tileY = data[1];
        setDirection(data[2]);
        homeIndex = data[2];
        initStats(data);
        setAnim((short) 0, data[2]);
    }

    /** Data 3, 4 and 5 are life, attack and defence. */
    protected void initStats(short[] data) {
        stats[1] = stats[2] = data[3];
        stats[5] = data[4];
        stats[6] = data[5];
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** True on the animation frame whose attack area hits. */
    public final boolean canAct() {
        return anim >= 0 && sprite.anims[anim][UnitSprite.HIT] == frame;
    }

    /** The attack area, reach deep in front of the unit. */
    public final int[] getAttackArea() {
        int r = sprite.reach;
        int w = sprite.width;
        int h = sprite.height;
        switch (getDirection()) {
        case 0:
            return new int[] {tileX, tileY - h / 2, w / 2 + r, h};
        case 1:
            return new int[] {tileX - w / 2 - r, tileY - h / 2, w / 2 + r, h};
        case 2:
            return new int[] {tileX - w / 2, tileY, w, h / 2 + r};
        default:
            return new int[] {tileX - w / 2, tileY - h / 2 - r, w, h / 2 + r};
        }
    }

    /** The body. */
    public final int[] getBodyArea() {
        return new int[] {tileX - sprite.width / 2, tileY - sprite.height / 2, sprite.width, sprite.height};
    }

    /** True when the attacker's area hits this unit now. */
    public boolean canReach(Unit attacker) {
        return attacker.canAct() && Tile.match(attacker.getAttackArea(), getBodyArea());
    }

    public boolean canTarget(Actor caster, int cd, int i) {
        return !hasFlag(128);
    }

    /** The damage a deals to b: a's attack and skill less b's defence; b is pushed away from a. */
    public int calcDamage(Unit a, Unit b) {
        b.knockDirection = a.getFacing();
        b.knockStep = 4;
        return a.stats[5] + (a.item != null ? a.item.value : 0) - b.stats[6];
    }

    /** Takes a hit from the attacker. */
    public void attack(Unit attacker) {
        int damage = calcDamage(attacker, this);
        stats[1] -= damage > 0 ? damage : 1;
        if (stats[1] <= 0) {
            stats[1] = 0;
            addFlag(128);
        }
        setAction((byte) 4);
        setAnim((short) 7, getDirection());
    }

    /** The direction of the knock-back. */
    public final short getKnockDirection() {
        return knockDirection;
    }

    /** The step of the knock-back. */
    public final short getKnockStep() {
        return knockStep;
    }

    public final int distance(int x, int y) {
        return Probability.distance(x - tileX, y - tileY);
    }

    /** Heals life up to its cap. */
    public final void heal(int life) {
        stats[1] = Math.min(stats[1] + life, stats[2]);
    }

    /** A scripted move to (x, y). */
    public void onMove(Renderer renderer, int x, int y, int speed, int i, int updateDistance) {
        targetX = (short) x;
        targetY = (short) y;
    }

    /** A scripted wait of the given count of animation cycles. */
    public void onAttack(Renderer renderer, int speed, int cycles, boolean repeat) {
        waitTicks = cycles;
        repeatFlag = repeat;
    }

    public final void setMoveSpeed(short speed) {
        range = speed;
    }

    public final void setTimerValue(short t) {
        waitTicks = t;
    }

    public final void setDelayValue(short d) {
        delays[0] = d;
    }

    public void render(Graphics2 g, int cameraX, int cameraY) {
        sprite.draw(g, anim, frame, tileX - cameraX, tileY - cameraY, getDirection() == 1);
    }

    /** Life above the unit in red, inner power under it in blue when it has any. */
    public void drawStatus(Graphics2 g, int cameraX, int cameraY) {
        int x = tileX - cameraX - 15;
        int y = tileY - cameraY - sprite.height / 2 - 8;
        g.setColor(0);
        g.fillRect(x, y, 31, 6);
        g.setColor(16711680);
        g.fillRect(x + 1, y + 1, 29 * stats[1] / Math.max(stats[2], 1), 2);
        if (stats[16] > 0) {
            g.setColor(3381759);
            g.fillRect(x + 1, y + 3, 29 * stats[3] / stats[16], 2);
        }
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeShort(tileX);
        out.writeShort(tileY);
        out.writeByte(getDirection());
        out.writeInt(getFlags());
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
    }

    public void load(DataInputStream in) throws IOException {
        tileX = in.readShort();
        tileY = in.readShort();
        setDirection(in.readByte());
        setFlags(in.readInt());
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        setAnim((short) 0, getDirection());
    }
}
