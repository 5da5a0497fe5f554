package checks;

import kotlin.jvm.internal.Intrinsics;

/** Stand-in for Kotlin's equality and lateinit checks: hands each call on to kotlin.jvm.internal.Intrinsics. */
public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitialized(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
