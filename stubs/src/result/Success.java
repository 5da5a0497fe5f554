package result;

import kotlin.Unit;

/** Stand-in for a successful Result carrying Kotlin's Unit. */
public final class Success {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private Success() {}
}
