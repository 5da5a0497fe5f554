/*
 * Handles clicks on the setup screen, with the action number fixed at construction. Actions 0 to 3
 * open system settings pages: accessibility, overlay permission, battery-optimization exemption
 * and system-settings write access. Each of these catches launch failures, and most also try a
 * fallback. Action 4 marks setup as seen, starts the lock service and opens LockActivity. Any
 * other action opens PairingActivity. In both of those cases the new activity is launched in a
 * cleared task and the setup activity finishes.
 */
package app.tvclient.ui;

import app.tv.device.TvBrand;
import app.tv.device.TvDetector;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.ui.LockActivity;
import com.welbemex.tvclient.ui.PairingActivity;
import com.welbemex.tvclient.ui.SetupActivity;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

public final class SetupClickListener implements View.OnClickListener {

    public final int action;

    public final SetupActivity activity;

    @Override
    public final void onClick(final View view) {
        final SetupActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Candidates are tried in order, generic accessibility settings first, then a
                // vendor screen, then general settings, and the first one that starts wins.
                final List<Intent> list = new ArrayList<>();
                list.add(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                // Vendor-specific accessibility settings screen, if the TV brand is known
                Intent vendorIntent;
                // Only brand ordinals 0, 1 and 3 map to a vendor screen; every other ordinal adds
                // nothing.
                switch (((TvBrand) TvDetector.brand.getValue()).ordinal()) {
                    case 0:
                        vendorIntent = new Intent().setComponent(new ComponentName("com.tcl.settings",
                                "com.tcl.settings.accessibility.AccessibilitySettingsActivity"));
                        break;
                    case 1:
                        vendorIntent = new Intent().setComponent(new ComponentName("com.coocaa.settings", "com.coocaa.settings.MainActivity"));
                        break;
                    case 3:
                        vendorIntent = new Intent().setComponent(new ComponentName("com.changhong.settings", "com.changhong.settings.MainActivity"));
                        break;
                    default:
                        vendorIntent = null;
                        break;
                }
                if (vendorIntent != null) {
                    list.add(vendorIntent);
                }
                list.add(new Intent("android.settings.SETTINGS"));
                for (final Intent intent : list) {
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(268435456);
                    boolean opened;
                    try {
                        activity.startActivity(intent);
                        opened = true;
                    }
                    catch (final Throwable t) {
                        opened = false;
                    }
                    if (opened) {
                        // Vendor intents have no action, so the component name is logged for them
                        // instead.
                        final Object target = intent.getAction();
                        Log.i("TvClientA11y", "membuka pengaturan: " + (target == null ? intent.getComponent() : target));
                        return;
                    }
                }
                // Reached only when every candidate failed to start; the status text then shows
                // a11y_not_found.
                Log.w("TvClientA11y", "tidak ada halaman pengaturan yang bisa dibuka");
                final TextView a11yStatus = activity.a11yStatus;
                a11yStatus.setText(activity.getString(R.string.a11y_not_found));
                return;
            }

            case 1: {
                // The package URI points the page at this app; if that is rejected, the same
                // action is retried without a URI, and a second failure is ignored.
                final Intent overlayIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())).addFlags(268435456);
                try {
                    activity.startActivity(overlayIntent);
                }
                catch (final Throwable t) {
                    try {
                        final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION").addFlags(268435456);
                        activity.startActivity(intent);
                    }
                    catch (final Throwable ignored) {
                    }
                }
                return;
            }

            case 2: {
                // Failure here is only logged, and the user is not told.
                final Intent batteryIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())).addFlags(268435456);
                try {
                    activity.startActivity(batteryIntent);
                }
                catch (final Throwable t) {
                    Log.w("TvClientA11y", "layar hemat baterai tidak tersedia di perangkat ini");
                }
                return;
            }

            case 3: {
                // Below API 23 the click does nothing.
                if (Build.VERSION.SDK_INT >= 23) {
                    final Intent writeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + activity.getPackageName())).addFlags(268435456);
                    try {
                        activity.startActivity(writeIntent);
                    }
                    catch (final Throwable ignored) {
                    }
                }
                return;
            }

            case 4: {
                // Setup is marked as seen before the lock service starts and the lock screen opens.
                Prefs.INSTANCE.setSetupSeen(true);
                AppUtils.startLockService(activity);
                // 268468224 combines FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK, so
                // LockActivity starts in a fresh task.
                activity.startActivity(new Intent(activity, LockActivity.class).addFlags(268468224));
                activity.finish();
                return;
            }

            default: {
                // The same cleared-task flags are used, and the setup activity then finishes.
                activity.startActivity(new Intent(activity, PairingActivity.class).addFlags(268468224));
                activity.finish();
                return;
            }
        }
    }

    public SetupClickListener(final SetupActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }
}
