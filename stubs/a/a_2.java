package a;

import kotlin.ranges.RangesKt;

/**
 * Stand-in for Kotlin's range helpers under their packaged name; hands on to kotlin-stdlib.
 */
public final class a_2 {
    private a_2() {
    }

    public static int n(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }
}
