/*
 * Full-screen canvas that hosts the game loop. The constructor passes itself to GameWorld.start,
 * and from then on the loop thread calls refresh, which paints through world.paint. Key presses
 * and releases both go through bits, so a key's Input bit stays set until that key is released.
 * The static open, awaitOpen and paint methods serve the quit prompt: GameWorld.run waits on
 * awaitOpen before destroying the MIDlet.
 */
package app.ui;

import app.Input;
import app.graphics.Graphics2;
import app.world.GameWorld;
import midlet.CMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** The game's full-screen canvas: paints the world and turns keys into Input bits. */
public final class GameCanvas extends Canvas implements CanvasHost {
    private static Thread opener;
    private final CMIDlet midlet;
    private final GameWorld world;

    public GameCanvas(CMIDlet midlet, GameWorld world) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.world = world;
        // Both fields are set before the loop starts, so its first refresh already finds world and
        // midlet.
        world.start(this);
    }

    protected void paint(Graphics g) {
        world.paint(new Graphics2(g));
    }

    protected void keyPressed(int keyCode) {
        Input.press(bits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.release(bits(keyCode));
    }

    /** Shown again after CMIDlet.pauseApp: the game goes on. */
    protected void showNotify() {
        world.showNotify();
    }

    /**
     * Keys matched in the first switch return at once and never reach getGameAction; all other
     * keys are mapped by game action. Each result is a single power of two, so Input can combine
     * them, and 0 means the key is ignored. Codes -6 and -7 give 4096 and 8192, and GameWorld.play
     * opens the menu on 4096.
     */
    private int bits(int keyCode) {
        switch (keyCode) {
        case -6:
            return 4096;
        case -7:
            return 8192;
        case KEY_NUM0:
            return 16;
        case KEY_NUM1:
            return 64;
        case KEY_NUM3:
            return 128;
        case KEY_NUM7:
            return 256;
        case KEY_NUM9:
            return 512;
        case KEY_STAR:
            return 1024;
        case KEY_POUND:
            return 2048;
        default:
            break;
        }
        int action;
        // getGameAction throws IllegalArgumentException for a key code that is not valid, and such
        // keys yield 0.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 32;
        default:
            return 0;
        }
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void hide() {
        Display.getDisplay(midlet).setCurrent(null);
    }

    public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so each frame is drawn before
        // the loop thread sleeps.
        repaint();
        serviceRepaints();
    }

    public Canvas getCanvas() {
        return this;
    }

    /** Opens the "more games" address from the JAD on a thread of its own. */
    public static void open() {
        // Each call replaces the stored thread, so awaitOpen waits only on the latest one.
        opener = new UrlOpenThread();
        opener.start();
    }

    /** Waits until the address has been handed to the device. */
    public static void awaitOpen() throws InterruptedException {
        if (opener != null) {
            opener.join();
        }
    }

    /** The "more games" prompt: confirm opens the address, cancel quits. */
    public static void paint(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        // The two centred lines sit one font height apart, ending at mid-screen, and the labels
        // hug the bottom corners.
        int lineH = g.getFont().getHeight();
        g.drawString("更多精彩游戏", w / 2, h / 2 - lineH, Graphics.TOP | Graphics.HCENTER);
        g.drawString("是否前往下载？", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确认", 0, h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", w, h, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
