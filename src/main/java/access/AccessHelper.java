package access;

import android.content.Context;
import android.content.Intent;

/** Tells this app's screens that the accessibility service connected or let go. */
public final class AccessHelper {
    private AccessHelper() {}

    public static void setEnabled(Context context, boolean enabled) {
        context.sendBroadcast(new Intent("com.welbemex.tvclient.A11Y_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("enabled", enabled));
    }
}
