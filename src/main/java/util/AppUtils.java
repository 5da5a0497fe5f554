package util;

import android.content.Context;
import android.content.Intent;

import com.welbemex.tvclient.service.LockService;

public final class AppUtils {
    private AppUtils() {}

    /** The one way to start LockService; it stops itself again while the unit is unpaired. */
    public static void startLockService(Context context) {
        context.startService(new Intent(context, LockService.class));
    }
}
