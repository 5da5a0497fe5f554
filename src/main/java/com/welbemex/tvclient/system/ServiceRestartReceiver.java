/*
 * Forwards every received broadcast to WatchdogScheduler.scheduleStart, with the action as the
 * reason or restart when the action is null. Unlike BootReceiver it neither loads Prefs, checks
 * pairing nor catches exceptions.
 */
package com.welbemex.tvclient.system;

import app.tv.device.WatchdogScheduler;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ServiceRestartReceiver extends BroadcastReceiver {
    public static final int MARKER = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Log.i("JgrTvRestart", "permintaan restart diterima: " + intent.getAction());
        WatchdogScheduler.scheduleStart(context, intent.getAction() == null ? "restart" : intent.getAction());
    }
}
