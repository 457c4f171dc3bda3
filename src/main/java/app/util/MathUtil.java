/*
 * Integer helpers; min returns the smaller of two ints.
 */
package app.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }
}
