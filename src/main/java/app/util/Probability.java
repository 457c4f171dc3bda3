package app.util;

import java.util.Random;

/** Random rolls and the integer geometry of the menu pointer; angles are in degrees. */
public final class Probability {
    private static final Random random = new Random();

    private Probability() {
    }

    /** A value in 0..bound - 1. */
    public static int nextInt(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /** True with the given chance in percent. */
    public static boolean roll(int percent) {
        return nextInt(100) < percent;
    }

    public static int angle(int dx, int dy) {
        int a = (int) Math.toDegrees(Math.atan2(dy, dx));
        return a < 0 ? a + 360 : a;
    }

    public static int offsetX(int radius, int angle) {
        return (int) Math.round(radius * Math.cos(Math.toRadians(angle)));
    }

    public static int offsetY(int radius, int angle) {
        return (int) Math.round(radius * Math.sin(Math.toRadians(angle)));
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
