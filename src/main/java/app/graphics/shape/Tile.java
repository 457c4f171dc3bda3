package app.graphics.shape;

/** Areas as {x, y, w, h}. */
public final class Tile {
    private Tile() {
    }

    /** True when the two areas overlap. */
    public static boolean match(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }
}
