/** Integer helpers. */
public final class MathUtil {
    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * For Integer.MIN_VALUE the negation overflows, so the result stays negative.
     */
    public static int abs(int a) {
        return a < 0 ? -a : a;
    }
}
