package app;

import app.sprite.SpriteRenderer;
import app.ui.CanvasHost;
import engine.unit.UnitSprite;

import javax.microedition.rms.RecordStore;

/**
 * The running game as the screens see it: the singleton, the screen size, story flags, unit
 * sprites and the record store.
 */
public abstract class GameSession {
    private static GameSession instance;
    private static final Screen screen = new Screen();

    /** The unit sprite ids; hotkey icons index it with Hotkeyable.info()[0]. */
    public short[] unitIds = {0, 1, 2};
    private final UnitSprite[] unitSprites = new UnitSprite[unitIds.length];
    protected final byte[] flags = new byte[256];
    protected CanvasHost host;

    public static final class Screen {
        public int width = 240;
        public int height = 320;
    }

    protected GameSession() {
        instance = this;
    }

    public static GameSession current() {
        return instance;
    }

    public static Screen getScreen() {
        return screen;
    }

    /** Takes the size of the canvas, which MIDP may change after it is shown. */
    protected final void measure() {
        if (host.getWidth() != screen.width || host.getHeight() != screen.height || SpriteRenderer.currentRect == null) {
            screen.width = host.getWidth();
            screen.height = host.getHeight();
            SpriteRenderer.currentRect = new int[] {0, 0, 0, screen.width, screen.height};
        }
    }

    public final int getFlag(short id) {
        return flags[id];
    }

    public final UnitSprite getUnitSprite(short id) {
        if (unitSprites[id] == null) {
            unitSprites[id] = UnitSprite.load("/unit" + id + ".txt");
        }
        return unitSprites[id];
    }

    /** True when the record store exists and holds the record. */
    public final boolean hasRecord(String store, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecordSize(id) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Leaves the game: the loop stops and the MIDlet is destroyed. */
    public abstract void exit();

    /** Stops the loop when the host destroys the MIDlet. */
    public abstract void shutdown();
}
