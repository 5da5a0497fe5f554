package com.welbemex.tvclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.system.TvAccessibilityService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    private final AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
    private SetupActivity activity;

    @Before
    public void setUp() {
        TvAccessibilityService.connectedService = null;
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.welbemex.tvclient",
                AppOpsManager.MODE_ERRORED);
        activity = buildActivity(SetupActivity.class).setup().get();
    }

    @Test
    public void statusFollowsPermissionsAndA11yBroadcast() {
        assertEquals(R.drawable.dot_missing, shadowOf(activity.a11yDot.getBackground()).getCreatedFromResId());
        assertEquals("Belum aktif", activity.a11yStatus.getText().toString());
        String steps = activity.a11ySteps.getText().toString();
        assertTrue(steps, steps.startsWith("1. Tekan tombol BUKA PENGATURAN di bawah\n2. Pilih menu Accessibility"));
        assertEquals(R.drawable.dot_missing, shadowOf(activity.overlayDot.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_optional, shadowOf(activity.extraDot.getBackground()).getCreatedFromResId());
        assertEquals("Lanjutkan tanpa izin lengkap", activity.doneButton.getText().toString());
        String device = ((TextView) activity.findViewById(R.id.setup_device)).getText().toString();
        assertTrue(device, device.startsWith(Build.MANUFACTURER + " " + Build.MODEL) && device.endsWith(" · Generic"));

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:com.welbemex.tvclient/.system.TvAccessibilityService");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.welbemex.tvclient",
                AppOpsManager.MODE_ALLOWED);
        access.AccessHelper.setEnabled(activity, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.dot_ok, shadowOf(activity.a11yDot.getBackground()).getCreatedFromResId());
        assertEquals("Aktif", activity.a11yStatus.getText().toString());
        assertEquals(View.GONE, activity.a11ySteps.getVisibility());
        assertEquals(R.drawable.dot_ok, shadowOf(activity.overlayDot.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_ok, shadowOf(activity.extraDot.getBackground()).getCreatedFromResId());
        assertEquals("Selesai", activity.doneButton.getText().toString());
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        int[] buttons = {R.id.setup_a11y_button, R.id.setup_overlay_button, R.id.setup_battery_button, R.id.setup_write_button};
        String[] actions = {Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_WRITE_SETTINGS};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], opened.getAction());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
            assertTrue(i == 0 || "package:com.welbemex.tvclient".equals(opened.getDataString()));
        }

        // With checked intents nothing resolves: the hint shows; once general settings resolves, it opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.setup_a11y_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.a11y_not_found), activity.a11yStatus.getText().toString());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS),
                ShadowResolveInfo.newResolveInfo("Settings", "com.android.settings"));
        activity.findViewById(R.id.setup_a11y_button).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void standbyToggleFlipsSavedFlag() {
        Prefs.INSTANCE.setAutoStandby(false);
        Button standby = buildActivity(SetupActivity.class).setup().get().findViewById(R.id.setup_standby_button);
        assertEquals("Standby otomatis: MATI", standby.getText().toString());
        standby.performClick();
        assertTrue(Prefs.INSTANCE.getAutoStandby());
        assertEquals("Standby otomatis: NYALA", standby.getText().toString());
    }

    @Test
    public void doneRepairAndBackLeaveSetup() {
        activity.doneButton.performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, lock.getFlags());
        assertTrue(Prefs.INSTANCE.getSetupSeen());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName().endsWith(".LockService"));

        activity = buildActivity(SetupActivity.class).setup().get();
        activity.findViewById(R.id.setup_repair_button).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = buildActivity(SetupActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName().endsWith(".LockService"));
    }
}
