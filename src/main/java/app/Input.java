package app;

/**
 * Key state as bits: 1 up, 2 down, 4 left, 8 right, 16 the 0 key, 32 fire (centre or 5), 64 the 1
 * key, 128 the 3 key, 256 the 7 key, 512 the 9 key, 1024 '*', 2048 '#', 4096 left soft, 8192 right
 * soft. A press shows in isPressed for the one frame after it, until consumed.
 */
public final class Input {
    public static final int confirm = 4096 | 32;
    public static final int cancel = 8192;

    private static int pending;
    private static int pressed;
    private static int held;

    private Input() {
    }

    public static synchronized void press(int bits) {
        pending |= bits;
        held |= bits;
    }

    public static synchronized void release(int bits) {
        held &= ~bits;
    }

    /** Starts a frame: the keys pressed since the last frame become this frame's presses. */
    public static synchronized void nextFrame() {
        pressed = pending;
        pending = 0;
    }

    public static boolean isPressed(int bits) {
        return (pressed & bits) != 0;
    }

    public static boolean isHeld(int bits) {
        return (held & bits) != 0;
    }

    public static void consume() {
        pressed = 0;
    }
}
