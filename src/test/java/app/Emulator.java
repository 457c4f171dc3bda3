package app;

import app.world.GameWorld;
import midlet.CMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.graphics.Graphics2;

/**
 * Starts the game once in MicroEmulator's headless device, as the README's start does, with the
 * loop paused so that each test steps frames itself.
 */
public final class Emulator {
    private static GameWorld world;

    private Emulator() {
    }

    public static synchronized GameWorld world() throws Exception {
        if (world == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "arpg.jad", "midlet.CMIDlet"});
            for (int i = 0; i < 100 && GameSession.current() == null; i++) {
                Thread.sleep(50);
            }
            world = (GameWorld) GameSession.current();
            for (int i = 0; i < 100 && (display().getCurrent() == null || !display().getCurrent().isShown()); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            CMIDlet.instance.pauseApp();
            Thread.sleep(200);
        }
        return world;
    }

    /** A new world at its title screen, its loop paused, in place of the last one. */
    public static GameWorld fresh() throws Exception {
        world();
        world = new GameWorld(CMIDlet.instance);
        world.hideNotify();
        new app.ui.GameCanvas(CMIDlet.instance, world);
        return world;
    }

    /** A new world whose new game has loaded: the player and two enemies on the map. */
    public static GameWorld play() throws Exception {
        fresh();
        frame(Input.confirm);
        for (int i = 0; i < 21; i++) {
            frame(0);
        }
        return world;
    }

    /** Steps frames with the keys held down through them. */
    public static void hold(int keys, int frames) throws Exception {
        Input.press(keys);
        for (int i = 0; i < frames; i++) {
            world().frame();
        }
        Input.release(keys);
    }

    /** Steps one frame with the given key bits pressed (and released) before it. */
    public static void frame(int keys) throws Exception {
        if (keys != 0) {
            Input.press(keys);
            Input.release(keys);
        }
        world().frame();
    }

    /** Paints the current screen into a 240x320 image. */
    public static Image screen() throws Exception {
        Image image = Image.createImage(240, 320);
        world().paint(new Graphics2(image.getGraphics()));
        return image;
    }

    /** The RGB of one pixel. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The pixels of an area, to compare two screens. */
    public static int[] area(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    public static Display display() {
        return Display.getDisplay(CMIDlet.instance);
    }
}
