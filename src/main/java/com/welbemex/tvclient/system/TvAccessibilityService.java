/*
 * Enforces the lock screen while the static lockActive flag is set. Window changes from other
 * packages are reported to lockScreenListener, and keys outside a small system list are consumed.
 * The static fields let other components reach the connected instance and register listeners.
 * connectedService and the AccessHelper state are set on connect and cleared on unbind. While
 * locked, five MENU or INFO presses in quick succession notify setupListener.
 */
package com.welbemex.tvclient.system;

import access.AccessHelper;

import kotlin.Result.Failure;

import listener.LockScreenListener;
import listener.SetupListener;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import com.welbemex.tvclient.data.Prefs;

public final class TvAccessibilityService extends AccessibilityService {
    /**
     * Volatile because other components write these while the service reads them on its own
     * callbacks; when lockActive is false, events and keys pass through untouched.
     */
    public static volatile boolean lockActive;
    public static volatile TvAccessibilityService connectedService;
    public static volatile LockScreenListener lockScreenListener;
    public static volatile SetupListener setupListener;
    /**
     * Technician shortcut state kept per instance; lastKeyTime starts at 0, so the first press
     * always resets the count.
     */
    public int keyPressCount;
    public long lastKeyTime;

    /**
     * Any exception from performGlobalAction is logged and turned into false, so callers get false
     * both for a refused action and for a failure.
     */
    public final boolean runGlobalAction(int action) {
        Object result;
        try {
            boolean performed = performGlobalAction(action);
            result = Boolean.valueOf(performed);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable error = result instanceof Failure ? ((Failure) result).exception : null;
        if (error != null) {
            Log.w("JgrTvA11y", "aksi global " + action + " gagal: " + error.getMessage());
            result = Boolean.FALSE;
        }
        return ((Boolean) result).booleanValue();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        /* Saat layar terkunci, pastikan tidak ada app lain yang muncul di depan. */
        if (!lockActive || event == null) return;
        // Only window-state changes are checked, which is when another window comes to the front.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;

        CharSequence pkgSeq = event.getPackageName();
        if (pkgSeq == null) return;
        String pkg = pkgSeq.toString();
        if (pkg == null) return;
        // The own package, system UI, input methods and the android package are let through so
        // keyboards and system overlays keep working while locked.
        if (pkg.equals(getPackageName())) return;                         // app kita sendiri ok
        if (StringsKt.startsWith(pkg, "com.android.systemui", false)) return;    // overlay sistem ok
        if (StringsKt.startsWith(pkg, "com.android.inputmethod", false)) return;
        if (pkg.endsWith(".inputmethod")) return;
        if (pkg.equals("android")) return;

        Log.i("JgrTvA11y", "aplikasi lain muncul saat terkunci: " + pkg + " → tarik layar kunci");
        LockScreenListener listener = lockScreenListener;
        if (listener != null) listener.onForeignApp(pkg);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!lockActive) return false;     /* tombol normal saat tidak terkunci */

        boolean forwarded;
        int keyCode = event.getKeyCode();
        // While locked, these Android key codes still reach the system: volume mute 164, TV power
        // 177, sleep 223, wakeup 224, volume up 24, volume down 25, and power 26.
        if (keyCode != 164 && keyCode != 177 && keyCode != 223 && keyCode != 224) {
            switch (keyCode) {
                case 24:
                case 25:
                case 26:
                    forwarded = true;
                    break;
                default:
                    forwarded = false;
                    break;
            }
        } else {
            forwarded = true;
        }
        if (forwarded) {
            return false;
        }

        /* Pintasan teknisi: tekan MENU/INFO 5x berturut, jeda antar tekan
           maksimal 3 detik → buka layar setup. */
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                    || event.getKeyCode() == KeyEvent.KEYCODE_INFO)) {
            // Presses at 0, 1, 2, 3 and 4 s keep every gap within 3000 ms and reach 5. A 4 s gap
            // resets the count, and that press then counts as 1.
            long now = System.currentTimeMillis();
            if ((now - lastKeyTime) > 3000) keyPressCount = 0;
            lastKeyTime = now;
            keyPressCount++;
            if (keyPressCount >= 5) {
                keyPressCount = 0;
                Log.i("JgrTvA11y", "pintasan teknisi terpicu → buka layar setup");
                SetupListener sListener = setupListener;
                if (sListener != null) sListener.onSetupRequested();
            }
        }
        // Consumed whether or not it belongs to the shortcut, key-up included, so every key
        // outside the forwarded list does nothing while locked.
        return true;
    }

    @Override
    public void onDestroy() {
        connectedService = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        connectedService = this;
        Prefs.INSTANCE.init(this);
        Log.i("JgrTvA11y", "Accessibility Service tersambung — kunci tanpa device owner aktif");
        AccessHelper.setEnabled(this, true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.w("JgrTvA11y", "Accessibility Service dilepas");
        connectedService = null;
        // Cleared here as well as in onDestroy, so connectedService is null as soon as the system
        // unbinds.
        AccessHelper.setEnabled(this, false);
        return super.onUnbind(intent);
    }
}
