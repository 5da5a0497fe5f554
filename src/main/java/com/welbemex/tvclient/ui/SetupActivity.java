package com.welbemex.tvclient.ui;

import app.tv.device.DeviceInfo;
import app.tv.device.AccessibilityStatusReceiver;
import app.tv.device.TvDetector;

import app.tvclient.ui.ActivityClickListener;
import app.tvclient.ui.SetupClickListener;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kotlin.text.StringsKt;

import com.welbemex.tvclient.data.Prefs;

import java.util.ArrayList;

import util.AppUtils;

import compat.Api26;
import compat.Api33;
import compat.ReceiverFlags;

/**
 * Setup screen: shows the accessibility, draw-over-apps and write-settings permission states,
 * with buttons to grant them.
 */
public final class SetupActivity extends Activity {

    public static final int CLASS_INIT;

    // ---- accessibility ----
    public final AccessibilityStatusReceiver accessibilityReceiver = new AccessibilityStatusReceiver(this);
    public View a11yDot;
    public TextView a11yStatus;
    public TextView a11ySteps;

    // ---- draw-over-apps permission ----
    public View overlayDot;
    public TextView overlayStatus;
    public Button overlayButton;

    // ---- extra (optional) permission ----
    public View extraDot;
    public TextView extraStatus;
    public Button writeButton;

    // ---- footer ----
    public Button doneButton;
    public final Handler handler = new Handler(Looper.getMainLooper());

    static {
        CLASS_INIT = 0;
    }

    // Refreshes each permission's dot, label and button.
    public final void updateStatus() {
        boolean a11yOk = DeviceInfo.isAccessibilityEnabled(this);
        a11yDot.setBackgroundResource(a11yOk ? 2131165268 : 2131165269);
        a11yStatus.setText(getString(a11yOk ? 2131624005 : 2131624013));
        a11ySteps.setVisibility(a11yOk ? 8 : 0);
        // Below API 23 draw-over-apps and write-settings are not runtime-granted, so both count as
        // held.
        boolean overlayOk = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
        overlayDot.setBackgroundResource(overlayOk ? 2131165268 : 2131165269);
        overlayStatus.setText(getString(overlayOk ? 2131624005 : 2131624013));
        overlayButton.setVisibility(overlayOk ? 8 : 0);
        boolean writeOk = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
        // Write-settings uses its own "off" dot and label, distinct from the other two.
        extraDot.setBackgroundResource(writeOk ? 2131165268 : 2131165267);
        extraStatus.setText(getString(writeOk ? 2131624005 : 2131624016));
        writeButton.setVisibility(writeOk ? 8 : 0);
        // The Done label depends only on accessibility and overlay; write-settings does not affect
        // it.
        doneButton.setText(getString(a11yOk && overlayOk ? 2131624007 : 2131624008));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Prefs.INSTANCE.init(this);
        // The layout must be set before the lookups below, or they return null.
        setContentView(2131492894);
        a11yDot = findViewById(2131296527);
        a11yStatus = (TextView) findViewById(2131296528);
        a11ySteps = (TextView) findViewById(2131296529);
        overlayDot = findViewById(2131296537);
        overlayStatus = (TextView) findViewById(2131296538);
        overlayButton = (Button) findViewById(2131296536);
        extraDot = findViewById(2131296533);
        extraStatus = (TextView) findViewById(2131296534);
        writeButton = (Button) findViewById(2131296541);
        doneButton = (Button) findViewById(2131296532);
        // Device readout: model, Android release, address when present, and TV brand.
        TextView versionTag = (TextView) findViewById(2131296531);
        StringBuilder devSb = new StringBuilder();
        devSb.append(Build.MANUFACTURER + " " + Build.MODEL);
        devSb.append(" · Android " + Build.VERSION.RELEASE);
        String localIp = DeviceInfo.getIpAddress();
        if (!StringsKt.isBlank(localIp)) {
            // The address is appended only when DeviceInfo returns a non-blank one.
            devSb.append(" · ".concat(localIp));
        }
        devSb.append(" · ".concat(TvDetector.brandName()));
        versionTag.setText(devSb.toString());

        // Numbered steps for enabling the accessibility service.
        Iterable<String> steps = CollectionsKt.listOf(
                "Tekan tombol BUKA PENGATURAN di bawah",
                "Pilih menu Accessibility / Aksesibilitas / Kemudahan Akses",
                "Cari \"Kiosk Lock\" pada daftar layanan",
                "Aktifkan toggle-nya, lalu pilih Izinkan / OK",
                "Tekan tombol BACK pada remote untuk kembali ke aplikasi ini");
        // Steps get 1-based prefixes, for example "1. Tekan tombol BUKA PENGATURAN di bawah",
        // joined one per line below.
        ArrayList<String> numbered = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(steps, 10));
        int index = 0;
        for (String step : steps) {
            index++;
            numbered.add(index + ". " + step);
        }
        a11ySteps.setText(CollectionsKt.joinToString(numbered, "\n", "", "", -1, "...", null));

        findViewById(2131296526).setOnClickListener(new SetupClickListener(this, 0));
        overlayButton.setOnClickListener(new SetupClickListener(this, 1));
        findViewById(2131296530).setOnClickListener(new SetupClickListener(this, 2));
        writeButton.setOnClickListener(new SetupClickListener(this, 3));
        doneButton.setOnClickListener(new SetupClickListener(this, 4));

        Button standbyButton = (Button) findViewById(2131296540);
        // The label reflects the saved auto-standby flag when the screen is created. This listener
        // receives the button itself, not the activity.
        standbyButton.setText(Prefs.INSTANCE.getAutoStandby() ? 2131624022 : 2131624021);
        standbyButton.setOnClickListener(new ActivityClickListener(standbyButton, 2));
        findViewById(2131296539).setOnClickListener(new SetupClickListener(this, 5));

        // Accessibility-status BroadcastReceiver registration.
        IntentFilter filter = new IntentFilter("com.welbemex.tvclient.A11Y_STATUS");
        // A failed registration is ignored. The screen still shows the status polled in
        // updateStatus.
        try {
            AccessibilityStatusReceiver receiver = this.accessibilityReceiver;
            if (Build.VERSION.SDK_INT >= 33) {
                // 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send to this receiver.
                Api33.register(this, receiver, filter, null, null, 4);
            } else if (Build.VERSION.SDK_INT >= 26) {
                Api26.register(this, receiver, filter, null, null, 4);
            } else {
                registerReceiver(receiver, filter, ReceiverFlags.get(this), null);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public final void onBackPressed() {
        // Leaving with Back always starts the lock service before the activity finishes.
        AppUtils.startLockService(this);
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Unregistering a receiver that never registered throws IllegalArgumentException; the
        // catch ignores it.
        try {
            unregisterReceiver(accessibilityReceiver);
        } catch (Throwable e) {
        }
        // Drops pending posts so none run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateStatus();
    }
}
