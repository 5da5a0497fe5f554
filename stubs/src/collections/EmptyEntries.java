package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

/** Stand-in for Kotlin's shared empty map: hands on to kotlin.collections.MapsKt.emptyMap. */
public final class EmptyEntries {
    public static final Map INSTANCE = MapsKt.emptyMap();

    private EmptyEntries() {}
}
