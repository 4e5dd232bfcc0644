package Y2;

import X2.b_2;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Stand-in for Kotlin's map builders under their packaged name; hands on to kotlin-stdlib.
 */
public final class o_2 {
    private o_2() {
    }

    /** A map of the pairs, in their order. */
    @SafeVarargs
    public static <K, V> Map<K, V> L(b_2<? extends K, ? extends V>... pairs) {
        @SuppressWarnings("unchecked")
        Pair<? extends K, ? extends V>[] kotlinPairs = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            kotlinPairs[i] = pairs[i].pair;
        }
        return MapsKt.mapOf(kotlinPairs);
    }

    public static <K, V> Map<K, V> K(b_2<? extends K, ? extends V> pair) {
        return MapsKt.mapOf(pair.pair);
    }
}
