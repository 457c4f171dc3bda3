/*
 * Screen state machine run by its own loop thread: the title leads to a step-by-step load, the
 * load leads to play, and play switches to the system menu and back. A death, or leaving through
 * the menu, returns to the title. update and paint are synchronized, so the canvas never draws
 * halfway through a frame's update. The player and the belongings are saved to one record store
 * record, and restore reads them back in the same order. units holds the player at index 0,
 * followed by the enemies.
 */
package app.world;

import app.GameSession;
import app.Input;
import app.actor.Actor;
import app.game.menu.MainMenu;
import app.game.menu.MenuScreen;
import app.graphics.Graphics2;
import app.item.Effect;
import app.item.Item;
import app.player.Enemy;
import app.player.Player;
import app.player.Unit;
import app.tile.TileMap;
import app.ui.CanvasHost;
import app.ui.GameCanvas;
import midlet.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game loop and its screens: the title, the loading screen, play on the map and the system
 * menu. Frames run on a thread of their own about fifteen times a second.
 */
public final class GameWorld extends GameSession implements Runnable {
    public static final byte TITLE = 0, LOADING = 1, MENU = 5, PANEL = 6, PLAY = 7;
    private static final String STORE = "ARPG_GAME";
    private static final int TILE_COUNT = 2;
    /** The hotkey slots' keys: 1, 3, 7, 9, '*' and '#'. */
    private static final int[] hotkeyBits = {64, 128, 256, 512, 1024, 2048};
    /** World data of the player ({x, y, facing}, card level at 16) and of the enemies ({x, y, facing, life, attack, defence}). */
    private static final short[] playerData = {320, 320, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each row goes to Enemy.init as one enemy's start data.
     */
    private static final short[][] enemyData = {{200, 240, 0, 120, 25, 2}, {440, 400, 1, 120, 25, 2}};

    private final CMIDlet midlet;
    /**
     * running and paused are volatile because other threads set them (canvas notifications, exit,
     * shutdown) while the loop thread reads them.
     */
    private volatile boolean running = true;
    private volatile boolean paused;
    /**
     * leaving is written before the volatile running, and run reads it only after seeing running
     * false, so the loop thread sees its value.
     */
    private boolean leaving;
    private byte state = TITLE;
    private MainMenu title;
    private MenuScreen menu;
    private boolean continuing;
    private int loadPercent;
    private int deathTicks;
    /**
     * lastTap is the direction of the last tap, with -1 meaning none yet; tapTicks counts down the
     * frames left for a repeat tap to count as a dash.
     */
    private int lastTap = -1;
    private int tapTicks;
    private TileMap map;
    private Player player;
    private int cameraX;
    private int cameraY;

    public final Messages messages = new Messages();
    /**
     * Capacity 8; spawn fills 1 player plus one slot per enemyData row.
     */
    public Actor[] units = new Actor[8];
    public int unitCount;

    public GameWorld(CMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the loop on the canvas that shows it. */
    public final void start(CanvasHost host) {
        this.host = host;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
            }
            // The frame budget is 66 ms. A 50 ms frame sleeps 16 ms, while a 60 ms frame still
            // sleeps the 10 ms minimum. While paused the loop keeps sleeping without running
            // frames.
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
        // Only exit sets leaving, so shutdown stops the loop without destroying the MIDlet. The
        // URL thread is joined first, so the address is handed over before the app dies.
        if (leaving) {
            try {
                GameCanvas.awaitOpen();
            } catch (InterruptedException e) {
            }
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /** One frame: the canvas size, the keys pressed since the last frame, the update, the paint. */
    public final void frame() {
        measure();
        Input.nextFrame();
        update();
        host.refresh();
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        paused = false;
    }

    public final void exit() {
        leaving = true;
        running = false;
    }

    public final void shutdown() {
        running = false;
    }

    /** The menu's state: 6 while a panel has the focus, 7 back to play. */
    public final void goTo(byte s) {
        state = s;
    }

    public final synchronized void update() {
        switch (state) {
        case TITLE:
            // The title menu is built lazily on the first frame.
            if (title == null) {
                title = new MainMenu();
                title.loadSaveState();
            }
            byte choice = title.handleInput();
            if (choice != 0) {
                // handleInput returns 0 until a choice is made; 2 means continue from the save,
                // which spawn uses to try restore.
                continuing = choice == 2;
                loadPercent = 0;
                MainMenu.loadTips();
                state = LOADING;
            }
            break;
        case LOADING:
            load();
            break;
        case MENU:
        case PANEL:
            // menu.update returns 0 while the menu stays open. Any other value closes it, and -2
            // also saves and returns to the title, saving first while the player and map are still
            // in place.
            byte result = menu.update();
            if (result != 0) {
                menu.exit();
                menu = null;
                state = PLAY;
                if (result == -2) {
                    save();
                    toTitle();
                }
            }
            break;
        default:
            play();
            break;
        }
    }

    /** One loading step a frame, so the bar rises to 100. */
    private void load() {
        // loadPercent rises by 5 each frame, so the cases fire at 0, 25, 50 and 75. After the
        // frame at 100 it becomes 105 and play begins, 21 frames in all. The tables come first
        // because restore at 75 loads into their arrays.
        switch (loadPercent) {
        case 0:
            GameTables.init();
            break;
        case 25:
            TileMap.useBuffer = true;
            map = TileMap.load("/map.bin", 0, TILE_COUNT, getScreen().width, getScreen().height);
            break;
        case 50:
            for (int i = 0; i < unitIds.length; i++) {
                getUnitSprite(unitIds[i]);
            }
            break;
        case 75:
            spawn();
            break;
        default:
            break;
        }
        loadPercent += 5;
        if (loadPercent > 100) {
            MainMenu.unloadTips();
            state = PLAY;
        }
    }

    private void spawn() {
        unitCount = 0;
        player = new Player();
        Player.instance = player;
        player.sprite = getUnitSprite(unitIds[0]);
        // restore is tried only when continuing. If it fails, the player falls back to the
        // new-game defaults.
        if (!continuing || !restore()) {
            player.init(playerData);
            player.setCards(new Item[] {Item.get((short) 0), Item.get((short) 1), Item.get((short) 2), Item.get((short) 3)});
            player.deck = new Item[] {Item.get((short) 0), Item.get((short) 1)};
        }
        // The player must take slot 0; play and drawPlay find it by reference among units.
        units[unitCount++] = player;
        for (int i = 0; i < enemyData.length; i++) {
            Enemy enemy = new Enemy();
            enemy.sprite = getUnitSprite(unitIds[1]);
            enemy.init(enemyData[i]);
            units[unitCount++] = enemy;
        }
    }

    private void play() {
        messages.update();
        // During the 30-frame death countdown only messages update, and the title follows when it
        // reaches 0.
        if (deathTicks > 0) {
            if (--deathTicks == 0) {
                toTitle();
            }
            return;
        }
        if (Input.isPressed(4096) && !player.hasFlag(128)) {
            // The menu-opening press is consumed so the new menu does not see it too.
            Input.consume();
            menu = new MenuScreen();
            menu.enter();
            state = MENU;
            return;
        }
        // Directions use schedule's codes: 8 (0, +x), 4 (1, -x), 2 (2, +y) and 1 (3, -y). A fresh
        // press is preferred over a held key.
        int tap = Input.isPressed(8) ? 0 : Input.isPressed(4) ? 1 : Input.isPressed(2) ? 2 : Input.isPressed(1) ? 3 : -1;
        int held = tap >= 0 ? tap : Input.isHeld(8) ? 0 : Input.isHeld(4) ? 1 : Input.isHeld(2) ? 2 : Input.isHeld(1) ? 3 : -1;
        // dash is checked before lastTap is updated. A tap sets tapTicks to 6 and each frame
        // without a tap lowers it, so the same direction tapped again within 6 frames dashes.
        boolean dash = tap >= 0 && tap == lastTap && tapTicks > 0;
        if (tap >= 0) {
            lastTap = tap;
            tapTicks = 6;
        } else if (tapTicks > 0) {
            tapTicks--;
        }
        // Fire wins over a dash, and a dash over walking. The states are 20, 16 plus the
        // direction, 8 plus the direction, or -1 when idle.
        if (Input.isPressed(32)) {
            player.setState(20, -1);
        } else if (dash) {
            player.setState(16 + tap, tap);
        } else if (held >= 0) {
            player.setState(8 + held, held);
        } else {
            player.setState(-1, -1);
        }
        for (int i = 0; i < player.cards.size(); i++) {
            Item card = (Item) player.cards.elementAt(i);
            if (card.cooldown > 0) {
                card.cooldown--;
            }
        }
        // Every hotkey pressed this frame fires, in slot order, and each slot's object must
        // implement Effect.
        for (int i = 0; i < hotkeyBits.length; i++) {
            if (Input.isPressed(hotkeyBits[i]) && GameTables.hotkeys[i] != null) {
                player.useItem((Effect) GameTables.hotkeys[i]);
            }
        }
        for (int i = 0; i < unitCount; i++) {
            // A unit whose update returns false leaves play. The player's death ends the frame at
            // once.
            if (!((Updatable) units[i]).update()) {
                if (units[i] == player) {
                    messages.show((byte) 0, (byte) 0, "你已阵亡", "");
                    deathTicks = 30;
                    return;
                }
                player.gainExp(20);
                // Later units shift left and i steps back so the shifted unit is still updated.
                // With 3 units and the one at index 1 gone, index 2 moves to 1 and the count drops
                // to 2.
                System.arraycopy(units, i + 1, units, i, unitCount - i - 1);
                units[--unitCount] = null;
                i--;
            }
        }
        if (player.canAct()) {
            player.takeHits();
        }
    }

    /** Moves a unit step pixels in direction (0 +x, 1 -x, 2 +y, 3 -y) unless the map blocks it. */
    public final void schedule(Actor actor, short direction, short step) {
        // tileX and tileY are pixel positions here, checked against the map's pixel size.
        int x = actor.tileX + (direction == 0 ? step : direction == 1 ? -step : 0);
        int y = actor.tileY + (direction == 2 ? step : direction == 3 ? -step : 0);
        // The move is all or nothing: it must stay 8 px inside every map edge and land on a zero
        // cell in layer 0, with no sliding along walls. From x 10, a step of 4 in direction 1
        // reaches 6, so the unit stays put.
        if (x >= 8 && y >= 8 && x < map.getPixelWidth() - 8 && y < map.getPixelHeight() - 8
                && map.getCell((byte) 0, x, y, false) == 0) {
            actor.tileX = x;
            actor.tileY = y;
        }
    }

    /** Writes the player and the belongings to record 1 of the store. */
    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            player.save(out);
            // The order written here (player, deck length, deck ids, then the tables) must match
            // restore exactly.
            out.writeByte(player.deck.length);
            for (int i = 0; i < player.deck.length; i++) {
                out.writeShort(player.deck[i].getId());
            }
            GameTables.save(out);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // An empty store gets its first record, which RMS numbers 1. After that, record 1 is
            // overwritten. Any failure is only printed, so the game goes on.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the save into the new player; false when it cannot be read. */
    private boolean restore() {
        try {
            // Opening without create throws when no store exists; restore then returns false and
            // spawn starts a new game.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            player.load(in);
            player.deck = new Item[in.readByte()];
            for (int i = 0; i < player.deck.length; i++) {
                player.deck[i] = Item.get(in.readShort());
            }
            GameTables.load(in);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void toTitle() {
        // Clearing the unit slots drops the enemies and the player from units, and loadSaveState
        // lets the title reflect the record that save may just have written.
        map.release();
        map = null;
        for (int i = 0; i < unitCount; i++) {
            units[i] = null;
        }
        unitCount = 0;
        title.loadSaveState();
        state = TITLE;
    }

    public final synchronized void paint(Graphics2 g) {
        // The clip is reset to the full screen before each paint.
        g.setClip(0, 0, getScreen().width, getScreen().height);
        switch (state) {
        case TITLE:
            if (title != null) {
                title.drawMenu(g);
            }
            break;
        case LOADING:
            // The bar is clamped because loadPercent ends at 105.
            MainMenu.drawLoading(g, loadPercent > 100 ? 100 : loadPercent);
            break;
        default:
            drawPlay(g);
            // MENU and PANEL draw play underneath, and then the menu over it.
            if (menu != null) {
                menu.render(g);
            }
            break;
        }
    }

    private void drawPlay(Graphics2 g) {
        // The camera centres on the player, clamped to the map. With a 240 px screen, a 640 px map
        // and the player at 600, 480 is capped to 400. A map narrower than the screen pins the
        // camera at 0.
        cameraX = Math.max(0, Math.min(player.tileX - getScreen().width / 2, map.getPixelWidth() - getScreen().width));
        cameraY = Math.max(0, Math.min(player.tileY - getScreen().height / 2, map.getPixelHeight() - getScreen().height));
        map.updateBuffer(cameraX, cameraY, false);
        map.draw(g, cameraX, cameraY);
        for (int i = 0; i < map.entries.length; i++) {
            map.drawGroup(g, map.entries[i].x - cameraX, map.entries[i].y - cameraY, map.entries[i].tileId);
        }
        for (int i = 0; i < unitCount; i++) {
            ((Unit) units[i]).render(g, cameraX, cameraY);
            // Status is drawn for enemies only.
            if (units[i] != player) {
                ((Unit) units[i]).drawStatus(g, cameraX, cameraY);
            }
        }
        messages.draw(g);
    }
}
