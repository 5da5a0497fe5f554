/*
 * Handles clicks for the auto-standby button and for the pairing screen, with the action number
 * fixed at construction. Action 0 checks the pairing form and starts pairing on a new thread.
 * Action 1 opens the overlay-permission settings page. Any other action toggles the auto-standby
 * preference and relabels the clicked button. The target is cast to whatever the action expects,
 * so actions 0 and 1 need a PairingActivity and every other action needs a Button.
 */
package app.tvclient.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.ui.PairingActivity;

import kotlin.text.StringsKt;

public final class ActivityClickListener implements View.OnClickListener {

    public final int action;

    /**
     * Typed as KeyEvent.Callback because both an Activity and a View implement it, so one field
     * can hold either target.
     */
    public final KeyEvent.Callback target;

    public ActivityClickListener(final KeyEvent.Callback target, final int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            default: {
                final Prefs prefs = Prefs.INSTANCE;
                prefs.setAutoStandby(!prefs.getAutoStandby());
                // The label is chosen from the value read back after the toggle, so the button
                // always shows the stored setting.
                final int textRes = prefs.getAutoStandby() ? R.string.setup_power_on : R.string.setup_power_off;
                ((Button) target).setText(textRes);
                return;
            }

            case 0: {
                final PairingActivity activity = (PairingActivity) target;
                // The URL is normalized before the blank check, so input that normalizes to an
                // empty string is rejected with err_server.
                final String server = Prefs.INSTANCE.normalizeUrl(activity.serverInput.getText().toString());
                final String code = StringsKt.trim((CharSequence) activity.codeInput.getText().toString()).toString();
                int messageRes;
                if (StringsKt.isBlank(server)) {
                    messageRes = R.string.err_server;
                }
                else if (code.length() != 6) {
                    messageRes = R.string.err_code;
                }
                else {
                    final String status = activity.getString(R.string.status_pairing);
                    activity.setStatus(status);
                    // BackgroundTask posts its outcome back through the activity's handler; this
                    // listener returns at once.
                    new Thread(new BackgroundTask(server, code, activity, 0)).start();
                    return;
                }
                final String message = activity.getString(messageRes);
                activity.setStatus(message);
                return;
            }

            case 1: {
                final PairingActivity activity = (PairingActivity) target;
                // On API levels below 23 the click does nothing.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                    }
                    catch (final Throwable e) {
                        // If the overlay page cannot be opened, the app-details page is tried; a
                        // second failure is swallowed.
                        try {
                            final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                        catch (final Throwable ignored) {
                        }
                    }
                }
                return;
            }
        }
    }
}
