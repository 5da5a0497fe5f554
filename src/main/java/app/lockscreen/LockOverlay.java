/*
 * Shows a title and message over the current screen for a set time. showToast falls back to a long
 * Toast when the overlay permission is missing on API 23 or later. Otherwise it adds a text window
 * at the top centre and posts its removal to a main-looper handler after the given delay.
 */
package app.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a notice over whatever app is playing: a small window over other apps when the
 * draw-over-apps permission is held, a plain Toast otherwise.
 */
public final class LockOverlay {
    public final Context context;
    /**
     * Bound to the main looper, so the delayed removal runs on the UI thread that added the
     * window.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public LockOverlay(Context context) {
        this.context = context;
    }

    /** Must run on the main thread; the window is removed after {@code ms} milliseconds. */
    public void showToast(String title, String message, long ms) {
        // canDrawOverlays exists only from API 23, so older releases skip the check and take the
        // window path directly.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        TextView view = new TextView(context);
        view.setText(title + "\n" + message);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(24f);
        view.setBackgroundColor(0xE6B71C1C);
        view.setPadding(48, 32, 48, 32);
        // API 26 and later require TYPE_APPLICATION_OVERLAY, earlier releases TYPE_PHONE. The two
        // flags leave key and touch input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wm.addView(view, params);
        handler.postDelayed(() -> {
            // removeView throws for a view that is no longer attached, so the check guards against
            // a window that is already gone.
            if (view.isAttachedToWindow()) wm.removeView(view);
        }, ms);
    }
}
