package compat;

import android.content.Context;

/** Stand-in for androidx.core's colour compat: hands on to Context.getColor. */
public final class Colors {
    private Colors() {}

    public static int get(Context context, int id) {
        return context.getColor(id);
    }
}
