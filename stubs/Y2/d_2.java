package Y2;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Stand-in for Kotlin's collection helpers under their packaged name; hands on to kotlin-stdlib.
 */
public final class d_2 {
    private d_2() {
    }

    public static <T> T l0(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> List<T> p0(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
