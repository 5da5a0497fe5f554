package support;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Stand-in for Kotlin's Closeable.use clean-up: hands on to kotlin.io.CloseableKt.closeFinally. */
public final class Utils {
    private Utils() {}

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
