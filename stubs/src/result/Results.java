package result;

import kotlin.Result;

/** Stand-in for Kotlin's Result.exceptionOrNull on a boxed result value. */
public final class Results {
    private Results() {}

    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
