/*
 * On each connectivity broadcast, checks whether the device is online and only logs otherwise.
 * When online it resets the watchdog attempt counter and, for a paired unit, starts LockService
 * and sends it a REFRESH action. If either step throws, it falls back to a watchdog-scheduled
 * start.
 */
package com.welbemex.tvclient.system;

import app.tv.device.WatchdogScheduler;

import kotlin.Result.Failure;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.service.LockService;

import util.AppUtils;

public final class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        boolean online = WatchdogScheduler.isOnline(context);
        Log.i("JgrTvNetwork", "jaringan berubah (" + intent.getAction() + ") → online=" + online);
        if (online) {
            // Reset on every online broadcast and before the pairing check, so it is cleared even
            // for an unpaired unit.
            WatchdogScheduler.attempts = 0;

            /* Jaringan kembali → langsung sambungkan ulang. */
            Context app = context.getApplicationContext();
            // Repeating init here is harmless and keeps isPaired from throwing if Prefs was never
            // initialized in this process.
            Prefs.INSTANCE.init(app);
            if (Prefs.INSTANCE.isPaired()) {
                Log.i("JgrTvWatchdog", "jaringan kembali → sambungkan ulang");
                Object restartResult;
                try {
                    // Both starts share one try block, so an exception from either is captured as
                    // a Result.Failure instead of propagating.
                    AppUtils.startLockService(app);
                    Intent startIntent = new Intent(app, LockService.class).setAction("com.welbemex.tvclient.REFRESH");
                    app.startService(startIntent);
                    restartResult = Unit.INSTANCE;
                } catch (Throwable t) {
                    restartResult = new Failure(t);
                }
                // Only a thrown exception triggers the fallback; a start call that returns
                // normally counts as success.
                if (restartResult instanceof Failure) {
                    WatchdogScheduler.scheduleStart(app, "jaringan kembali");
                }
            }
        }
    }
}
