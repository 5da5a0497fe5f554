/*
 * Applies a pairing outcome on the activity's handler thread. A success is saved into Prefs, the
 * app is made the home launcher, the paired status is shown, the lock service is started, and a
 * TaskRunnable is posted to run 1200 ms later. A failure only shows the exception's message, or a
 * fixed text when that message is null.
 */
package app.tvclient.ui;

import app.lock.TaskRunnable;

import app.tv.device.DeviceInfo;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.LockInfo;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.ui.PairingActivity;

import java.io.Serializable;

import kotlin.Pair;
import kotlin.Result;

import util.AppUtils;

public final class PairingResultTask implements Runnable {

    /**
     * Holds either a Pair of token and LockInfo or a Result.Failure, as built by BackgroundTask.
     */
    public final Object result;

    public final String serverUrl;

    public final String macAddress;

    public final PairingActivity activity;

    public PairingResultTask(final Serializable result, final String serverUrl, final String macAddress, final PairingActivity activity) {
        this.result = result;
        this.serverUrl = serverUrl;
        this.macAddress = macAddress;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final PairingActivity activity = this.activity;
        final Object value = result;
        final String serverUrl = this.serverUrl;
        final String macAddress = this.macAddress;
        if (!(value instanceof Result.Failure)) {
            // Any value that is not a Failure is cast to a Pair, so other types would throw here.
            final Pair<?, ?> tokenInfo = (Pair<?, ?>) value;
            final String token = (String) tokenInfo.getFirst();
            final LockInfo lockInfo = (LockInfo) tokenInfo.getSecond();
            final Prefs prefs = Prefs.INSTANCE;
            // All pairing data is written to Prefs before the lock service is started below.
            prefs.setServerUrl(serverUrl);
            prefs.setToken(token);
            prefs.setUnitName(lockInfo.getUnitName());
            prefs.setBranchName(lockInfo.getBranchName());
            prefs.setStoreName(lockInfo.getStoreName());
            prefs.setMacAddress(macAddress);
            DeviceInfo.setHomeLauncher(activity, true);
            final String status = activity.getString(R.string.status_paired, lockInfo.getUnitName());
            activity.setStatus(status);
            AppUtils.startLockService(activity);
            // The paired status stays on screen for 1200 ms before TaskRunnable mode 1 runs.
            activity.handler.postDelayed(new TaskRunnable(1, activity), 1200L);
        }
        // On success error is null, so only one of the two branches acts.
        final Throwable error = value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
        if (error != null) {
            final String message = error.getMessage();
            activity.setStatus(message == null ? "Pairing gagal" : message);
        }
    }
}
