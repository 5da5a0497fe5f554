/*
 * Loads preferences and, only for a paired unit, asks WatchdogScheduler to start, passing the
 * intent action as the reason, or boot when the action is null. Any exception is swallowed so the
 * broadcast never crashes the process.
 */
package com.welbemex.tvclient.system;

import app.tv.device.WatchdogScheduler;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbemex.tvclient.data.Prefs;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            Prefs.INSTANCE.init(context);
            if (!Prefs.INSTANCE.isPaired()) {
                return;
            }
            WatchdogScheduler.scheduleStart(context, intent.getAction() == null ? "boot" : intent.getAction());
        } catch (Throwable ignored) {
        }
    }
}
