package X2;

import kotlin.Pair;

/**
 * Stand-in for Kotlin's Pair under its packaged name; holds a kotlin-stdlib Pair.
 */
public final class b_2<A, B> {
    public final Pair<A, B> pair;

    public b_2(A first, B second) {
        pair = new Pair<>(first, second);
    }
}
