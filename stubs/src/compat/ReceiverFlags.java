package compat;

import android.content.Context;

/** Stand-in for androidx.core's not-exported receiver permission, declared in the manifest. */
public final class ReceiverFlags {
    private ReceiverFlags() {}

    public static String get(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
