package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Stand-in for Kotlin's listOf: hands on to kotlin.collections.CollectionsKt. */
public final class Lists {
    private Lists() {}

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return CollectionsKt.listOf(items);
    }
}
