/*
 * Each broadcast received is handed to the setup screen's handler as a kind-2 TaskRunnable. The
 * intent's extras are not read.
 */
package app.tv.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lock.TaskRunnable;

import com.welbemex.tvclient.ui.SetupActivity;

/** Refreshes the setup screen's status when the accessibility service reports in. */
public final class AccessibilityStatusReceiver extends BroadcastReceiver {
    public final SetupActivity activity;

    public AccessibilityStatusReceiver(SetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posted rather than run inline, so the refresh runs later on the activity's handler.
        activity.handler.post(new TaskRunnable(2, activity));
    }
}
