/*
 * An Actor stepped once per frame by update. The base step advances the animation, then the mode
 * set on an earlier frame decides what happens. Mode 4 (being knocked back) has the world move it
 * each frame until the hit animation ends. Mode 3 (striking) hits the player on the hit frame. Any
 * other mode counts ai.timer down, then walks toward the player or starts a strike when close.
 * Every branch returns true, except mode 7, which returns false once its animation has finished.
 */
package app.player;

import app.GameSession;
import app.graphics.shape.Tile;
import app.world.GameWorld;
import app.world.Updatable;

/** A hostile unit that walks up to the player and strikes when in reach. */
public final class Enemy extends Unit implements Updatable {
    protected final void initStats(short[] data) {
        super.initStats(data);
        addFlag(8);
    }

    /** Types 0 idle, 1 walk, 3 strike, 7 hit and 11 fall; facings 0 and 1 share a row. */
    protected final short lookupAnim(short type, short sub) {
        // Three animations per type: type 3 with facing 2 gives 3 * 3 + 1 = 10, facing 0 or 1
        // gives 9, and facing 3 gives 11.
        return (short) (type * 3 + (sub < 2 ? 0 : sub - 1));
    }

    public final boolean update() {
        super.update();
        GameWorld world = (GameWorld) GameSession.current();
        Player player = Player.instance;
        switch (getMode()) {
        case 4:
            world.schedule(this, getKnockDirection(), getKnockStep());
            if (isDone()) {
                // Flag 128, set by Unit.attack when life reaches 0, sends it to mode 7 with fall
                // animation 11; otherwise it goes back to idle, and timer 10 keeps it still for
                // ten frames.
                setAction((byte) (hasFlag(128) ? 7 : 0));
                setAnim((short) (hasFlag(128) ? 11 : 0), getDirection());
                ai.timer = 10;
            }
            return true;
        case 7:
            return !isDone();
        case 3:
            // canAct is true only on the animation's hit frame, so a strike lands only if the
            // attack area overlaps the player's body on that frame.
            if (canAct() && player.canTarget(this, 0, 0) && Tile.match(getAttackArea(), player.getBodyArea())) {
                player.attack(this);
            }
            if (isDone()) {
                setAction((byte) 0);
                setAnim((short) 0, getDirection());
                ai.timer = 20;
            }
            return true;
        default:
            if (ai.timer > 0) {
                ai.timer--;
                return true;
            }
            int dx = player.tileX - tileX;
            int dy = player.tileY - tileY;
            // Picks the axis with the larger gap, and ties go to y: dx 5, dy -5 gives facing 3
            // (-y).
            short direction = (short) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 1) : (dy > 0 ? 2 : 3));
            // Walks while farther than reach plus half the sprite width. The walk animation
            // restarts only when the mode or the facing changes, so a steady walk keeps playing.
            if (distance(player.tileX, player.tileY) > sprite.reach + sprite.width / 2) {
                if (getMode() != 1 || direction != getDirection()) {
                    setDirection(direction);
                    setAction((byte) 1);
                    setAnim((short) 1, direction);
                }
                // Queues a step of 2 in that direction with the world, on every walking frame.
                world.schedule(this, direction, (short) 2);
            } else if (!player.hasFlag(128)) {
                setDirection(direction);
                setAction((byte) 3);
                setAnim((short) 3, direction);
            }
            return true;
        }
    }
}
