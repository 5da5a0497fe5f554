/*
 * Starts LockService again later with a REFRESH intent, set through AlarmManager with a delay that
 * doubles per call. isOnline reports whether an active network is connected. The static attempts
 * counter is shared by all callers and is only raised here.
 */
package app.tv.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.welbemex.tvclient.service.LockService;

/** Starts LockService again later, waiting longer after each attempt. */
public final class WatchdogScheduler {
    /** Starts scheduled since the network last came back. */
    public static int attempts;

    private WatchdogScheduler() {}

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, which counts as offline.
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /** The delay is 2^attempts seconds, attempts capped at 5, and never over 30 s. */
    public static void scheduleStart(Context context, String reason) {
        // attempts 0 gives 1 s and 3 gives 8 s. 5 or more gives 32 s, clipped to 30 s. Capping the
        // shift keeps it from overflowing.
        long delay = Math.min(30000L, (1L << Math.min(attempts, 5)) * 1000L);
        Log.i("JgrTvWatchdog", "LockService dimulai dalam " + delay + "ms (" + reason + ")");
        Intent intent = new Intent(context, LockService.class).setAction("com.welbemex.tvclient.REFRESH");
        // FLAG_IMMUTABLE exists only from API 23. With request code 0 and FLAG_UPDATE_CURRENT the
        // same PendingIntent is reused, so a new call replaces the pending alarm rather than
        // adding a second one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, flags);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time since boot, including sleep. The WAKEUP type wakes the device when the
        // alarm fires.
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pending);
        // Raised after scheduling, so the first call waits 1 s.
        attempts++;
    }
}
