package screen;

import android.app.Activity;

import app.tv.device.DeviceInfo;

import com.welbemex.tvclient.data.Prefs;

public final class TvScreensaver {
    private TvScreensaver() {}

    /** With auto standby off the panel is woken here; with it on, LockService drives the panel. */
    public static void requestOn(Activity activity) {
        if (Prefs.INSTANCE.getAutoStandby()) return;
        new Thread(() -> DeviceInfo.setScreenPower(activity, true)).start();
    }
}
