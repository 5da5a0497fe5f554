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

/**
 * Applies a pairing result on the handler thread. A Pair of token and LockInfo is stored in Prefs,
 * and a Result.Failure shows its message as status.
 */
public final class PairingResultTask implements Runnable {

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
        final Object o = result;
        final String serverUrl = this.serverUrl;
        final String macAddress = this.macAddress;
        // Anything that isn't a Failure is cast to Pair, so any other result type throws
        // ClassCastException.
        if (!(o instanceof Result.Failure)) {
            final Pair<?, ?> tokenInfo = (Pair<?, ?>) o;
            final String s = (String) tokenInfo.getFirst();
            final LockInfo lockInfo = (LockInfo) tokenInfo.getSecond();
            final Prefs instance = Prefs.INSTANCE;
            // All pairing values are stored before the lock service is started.
            instance.setServerUrl(serverUrl);
            instance.setToken(s);
            instance.setUnitName(lockInfo.getUnitName());
            instance.setBranchName(lockInfo.getBranchName());
            instance.setStoreName(lockInfo.getStoreName());
            instance.setMacAddress(macAddress);
            DeviceInfo.setHomeLauncher(activity, true);
            final String string = activity.getString(R.string.status_paired, lockInfo.getUnitName());
            activity.setStatus(string);
            AppUtils.startLockService(activity);
            // TaskRunnable runs 1200 ms later, after the paired status has been set.
            activity.handler.postDelayed(new TaskRunnable(1, activity), 1200L);
        }
        // This is null for a success value, so only one branch ever applies.
        final Throwable exceptionOrNull = o instanceof Result.Failure ? ((Result.Failure) o).exception : null;
        if (exceptionOrNull != null) {
            final String message = exceptionOrNull.getMessage();
            // A null message falls back to fixed text.
            activity.setStatus(message == null ? "Pairing gagal" : message);
        }
    }
}
