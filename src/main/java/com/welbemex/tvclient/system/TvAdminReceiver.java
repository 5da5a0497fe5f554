/*
 * Receives device admin enable and disable callbacks and only logs each one. Neither method
 * changes preferences, starts services or touches the lock state.
 */
package com.welbemex.tvclient.system;

import kotlin.jvm.internal.Intrinsics;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class TvAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onDisabled(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Log.w("JgrTvClient", "device admin dinonaktifkan — kiosk mode mati");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Log.i("JgrTvClient", "device admin aktif — kiosk mode siap");
    }
}
