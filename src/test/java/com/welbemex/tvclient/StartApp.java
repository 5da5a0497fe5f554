/*
 * Runs the whole app under Robolectric with a hand-written dispatch loop that stands in for
 * Android's own. `run` idles the main looper and sleeps in 50 ms steps until the deadline. On each
 * pass, `deliver` starts the services and activities the app has asked for and tears down any that
 * finished or stopped themselves. The fields `shown` and `service` hold the one foreground
 * activity and the one LockService controller that `deliver`, the loop and `save` share. The loop
 * looks at the type of the current screen to type in the pairing details, press Done, and snapshot
 * the lock screen every 5 s.
 */
package com.welbemex.tvclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.welbemex.tvclient.service.LockService;
import com.welbemex.tvclient.ui.LockActivity;
import com.welbemex.tvclient.ui.PairingActivity;
import com.welbemex.tvclient.ui.SetupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as Android would and drives it as the remote would: the launcher
 * activity first, then the server URL and pairing code typed into the pairing screen, Done on the
 * setup screen, then the lock screen left running for a while. Each screen shown is saved under
 * target/screens/. Not part of the test run: `mvn -B -ntp test -Dtest=StartApp
 * -Dtv.server=http://127.0.0.1:8787 -Dtv.code=ABC123 -Dtv.seconds=120`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {
    /**
     * The Robolectric application both launches activities and records which activities and
     * services were asked to start; `deliver` drains those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Relative path, resolved against the JVM's working directory.
     */
    private final File screens = new File("target/screens");
    /**
     * The activity currently on screen, or null. `deliver` replaces it on each new start, except
     * that a repeated LockActivity start is routed to newIntent.
     */
    private ActivityController<? extends Activity> shown;
    /**
     * Built on the first service intent and reused after that, so later start requests become
     * onStartCommand calls on the same instance until it stops itself.
     */
    private ServiceController<LockService> service;
    /**
     * Incremented before each delivered command, so the ids passed to startCommand run 1, 2, 3 and
     * so on.
     */
    private int startId;
    /**
     * Numbers the screenshots; with %02d the names sort in order up to 99.
     */
    private int saved;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("tv.server", "http://127.0.0.1:8787");
        String code = System.getProperty("tv.code", "ABC123");
        // Without -Dtv.seconds the run lasts 60 s; for example, -Dtv.seconds=120 gives end = now +
        // 120000 ms of wall time.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("tv.seconds", 60));
        screens.mkdirs();
        // Sends android.util.Log output to the console, so the app's own logs interleave with the
        // loop's messages.
        ShadowLog.stream = System.out;
        // The launch is only recorded here; `deliver` creates the activity on the first pass.
        // NEW_TASK is added because the start comes from the application context, not from an
        // activity.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Each of the pairing and setup screens is filled in once only, even if it comes back
        // later.
        boolean typed = false;
        boolean done = false;
        // Zero makes the first pass that sees the lock screen save it at once.
        long nextShot = 0;
        // The last toast printed, compared by identity so that each new toast is printed once.
        android.widget.Toast toast = null;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due in the next 50 ms of looper time, then sleeps 50 ms
            // of real time so that work on other threads, such as network replies, can make
            // progress.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            // A new screen has just come up, so it is saved once straight away.
            if (deliver()) {
                save();
            }
            Activity activity = shown == null ? null : shown.get();
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("peringatan: " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
            }
            // The app hides the lock screen by moving its task to the back. The loop only pauses
            // and stops it, without destroying it, and drops the reference.
            if (activity instanceof LockActivity && shadowOf(activity).isTaskMovedToBack()) {
                System.out.println("layar kunci ke belakang: TV terbuka");
                shown.pause().stop();
                shown = null;
            }
            // Both fields are filled and the pair button is clicked on the test thread, which
            // Robolectric treats as the main thread.
            if (activity instanceof PairingActivity && !typed) {
                typed = true;
                ((EditText) activity.findViewById(R.id.pairServerInput)).setText(server);
                ((EditText) activity.findViewById(R.id.pairCodeInput)).setText(code);
                activity.findViewById(R.id.btnPair).performClick();
            } else if (activity instanceof SetupActivity && !done) {
                done = true;
                activity.findViewById(R.id.setup_done_button).performClick();
            } else if (activity instanceof LockActivity && System.currentTimeMillis() > nextShot) {
                // Limits lock-screen snapshots to one per 5000 ms of wall time.
                nextShot = System.currentTimeMillis() + 5000;
                save();
            }
        }
    }

    /** Starts what the app asked Android to start; true when another screen is now shown. */
    private boolean deliver() throws Exception {
        Intent intent;
        // Drains every service start queued since the last pass. The first one builds the
        // controller with its intent, and each one, the first included, is then delivered through
        // startCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(LockService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that called stopSelf is destroyed and forgotten, so the next start request
        // builds a fresh instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        boolean changed = false;
        // An activity that called finish() is walked through pause, stop and destroy here, because
        // nothing else drives its lifecycle. This counts as a change only if some activity is
        // still shown when the method returns.
        if (shown != null && shown.get().isFinishing()) {
            shown.pause().stop().destroy();
            shown = null;
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Only LockActivity is treated as single-instance: starting it again while it is on
            // screen goes to onNewIntent rather than building a second copy. A repeat of any other
            // activity builds a new instance.
            if (shown != null && shown.get().getClass() == cls && cls == LockActivity.class) {
                shown.newIntent(intent);
                continue;
            }
            if (shown != null) {
                // The previous activity is paused and stopped but not destroyed; its reference is
                // then replaced.
                shown.pause().stop();
            }
            // As on Android, an activity that finishes in onCreate is not started or resumed.
            shown = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).create();
            // When it finishes here, `shown` stays null, and a later intent in the same queue can
            // still bring up a screen.
            if (shown.get().isFinishing()) {
                shown.destroy();
                shown = null;
                continue;
            }
            // Runs the full lifecycle up to visible so the decor view is laid out with a real size
            // that `save` can draw.
            shown.start().postCreate(null).resume().visible();
            changed = true;
        }
        // For example, if the shown activity finishes and its replacement finishes in onCreate,
        // changed is true but shown is null, so false is returned.
        return changed && shown != null;
    }

    private void save() throws Exception {
        View view = shown.get().getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; for a full-screen window under the
        // 960x540 dp xhdpi qualifiers (density 2) that is 1920x1080 px.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third save while the lock screen is shown writes 03-LockActivity.png.
        String name = String.format("%02d-%s.png", ++saved, shown.get().getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("layar disimpan: target/screens/" + name);
    }
}
