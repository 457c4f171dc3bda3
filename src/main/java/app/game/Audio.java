/*
 * Holds two process-wide switches, music and sound, both on when the class loads; the enable and
 * disable methods set them and the is methods read them.
 */
package app.game;

/** Music and sound settings. */
public final class Audio {
    private static boolean music = true;
    private static boolean sound = true;

    /**
     * No instances: only the static members are used.
     */
    private Audio() {
    }

    public static boolean isMusicOn() {
        return music;
    }

    public static boolean isSoundOn() {
        return sound;
    }

    public static void enableMusic() {
        music = true;
    }

    public static void disableMusic() {
        music = false;
    }

    public static void enableSound() {
        sound = true;
    }

    public static void disableSound() {
        sound = false;
    }
}
