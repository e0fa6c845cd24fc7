/*
 * Provides short static entry points that forward to Kotlin's range helpers for clamping ints and
 * longs and building descending progressions.
 */
package kotlin.ranges;

public final class RangesKt extends RangesKt___RangesKt {
    public static int a(int first, int second) {
        // Returns the larger of the two, so a(5, 10) is 10.
        return RangesKt___RangesKt.coerceAtLeast(first, second);
    }

    public static long b(long first, long second) {
        return RangesKt___RangesKt.coerceAtLeast(first, second);
    }

    public static int c(int first, int second) {
        // Returns the smaller of the two, so c(5, 3) is 3.
        return RangesKt___RangesKt.coerceAtMost(first, second);
    }

    public static long d(long first, long second) {
        return RangesKt___RangesKt.coerceAtMost(first, second);
    }

    public static IntProgression e(int start, int end) {
        // e(5, 2) yields 5, 4, 3, 2, and the result is empty when start is below end.
        return RangesKt___RangesKt.downTo(start, end);
    }
}
