package text.search;

import kotlin.text.StringsKt;

/** Stand-in for Kotlin's string search: hands each call on to kotlin.text.StringsKt. */
public final class StringSearch {
    private StringSearch() {}

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean containsText(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static boolean startsWithText(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
