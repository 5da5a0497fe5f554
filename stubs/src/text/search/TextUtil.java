package text.search;

import kotlin.text.StringsKt;

/** Stand-in for Kotlin's string tests: hands each call on to kotlin.text.StringsKt. */
public final class TextUtil {
    private TextUtil() {}

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
