/*
 * Drives LockService against a local MockWebServer that plays the TV server. Its dispatcher
 * records the last request per path, counts /ws/tv handshakes, upgrades /ws/tv to a WebSocket,
 * answers /api/tv/state with a fixed locked state, and returns 401 for the path named in `reject`.
 * Frames the client sends are queued in `frames`, and `serverWs` holds the server's end so tests
 * can push state, info, warning and command messages. `setUp` resets the static state that the
 * service, the lock screen and their helpers share, points Prefs at the server with token tok, and
 * creates the service. Most tests then start it and wait with `await`, which idles the main looper
 * between polls so posted work runs.
 */
package com.welbemex.tvclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.lock.ImageCache;
import app.lock.WebSocketClient;
import app.tv.device.DeviceInfo;
import app.tv.device.WatchdogScheduler;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.LockState;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.system.TvAccessibilityService;
import com.welbemex.tvclient.system.TvAdminReceiver;
import com.welbemex.tvclient.ui.LockActivity;
import com.welbemex.tvclient.ui.PairingActivity;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private static final String REFRESH = "com.welbemex.tvclient.REFRESH";

    /**
     * A concurrent map, because the dispatcher writes from MockWebServer threads while tests read
     * from the test thread. A later request to the same path replaces the earlier one.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<>();
    /**
     * Counts every handshake attempt on /ws/tv, rejected ones included, so one reconnect shows as
     * 2.
     */
    private final AtomicInteger upgrades = new AtomicInteger();
    /**
     * Text frames received from the client, in arrival order.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /**
     * Set on the server's socket thread and read by the test thread; it is null until a client
     * connects.
     */
    private volatile WebSocket serverWs;
    /** Path the server answers with 401. */
    private volatile String reject = "";

    private Application app;
    private MockWebServer server;
    private ServiceController<LockService> controller;
    private LockService service;

    /**
     * The server side of the socket keeps the handle, queues the frames, and answers a client
     * close with code 1000 so the close handshake completes.
     */
    private final WebSocketListener serverListener = new WebSocketListener() {
        @Override public void onOpen(WebSocket ws, Response response) { serverWs = ws; }
        @Override public void onMessage(WebSocket ws, String text) { frames.add(text); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // encodedPath excludes the query, so the upgrade request is stored under /ws/tv
                // whatever its token.
                String path = request.getRequestUrl().encodedPath();
                requests.put(path, request);
                if (path.equals("/ws/tv")) upgrades.incrementAndGet();
                // Checked before the normal routes, so naming a path in `reject` turns that route
                // into a 401.
                if (path.equals(reject)) return new MockResponse().setResponseCode(401);
                if (path.equals("/ws/tv")) return new MockResponse().withWebSocketUpgrade(serverListener);
                if (path.equals("/api/tv/state")) {
                    return new MockResponse().setBody("{\"data\":{\"info\":{\"idle_message\":\"Dari HTTP\"},"
                            + "\"state\":{\"status\":\"available\",\"locked\":true}}}");
                }
                // Any other path, /api/tv/media/idle included, gets a 404 but is still recorded.
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port, which the next line reads back into the
        // server URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Prefs.INSTANCE.setServerUrl("http://127.0.0.1:" + server.getPort());
        Prefs.INSTANCE.setToken("tok");
        // These statics outlive a test, so they are reset before each one to keep the tests
        // independent of their order.
        TvAccessibilityService.lockActive = false;
        LockActivity.Companion.setCurrent(null);
        ImageCache.pending.clear();
        ImageCache.memory.clear();
        WatchdogScheduler.attempts = 0;
        // Only onCreate runs here. onStartCommand is left to each test, so a test that never
        // starts the service sees no connection.
        controller = Robolectric.buildService(LockService.class, new Intent(app, LockService.class)).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.shutdown();
        // lastState is static and would otherwise carry the last test's state into the next.
        LockService.lastState = null;
    }

    /** Polls for up to 10 s, running the main looper's due tasks between checks. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries at 20 ms each is about 10 s. The check after the loop turns a timeout into a
        // failure with a message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void startConnected() throws InterruptedException {
        controller.startCommand(0, 1);
        // Both flags are needed, because the server's handle and the service's connected flag are
        // set on different threads, and either can come first.
        await(() -> serverWs != null && LockService.serverConnected);
    }

    private Intent nextActivity(Class<?> expected) {
        // Takes the next recorded activity start off the queue, so successive calls in a test
        // check the starts in order.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void connectsWithTokenAndReportsDeviceInfo() throws Exception {
        startConnected();
        // getPath includes the query, so this checks that the token and version travel on the
        // upgrade URL.
        assertEquals("/ws/tv?token=tok&version=3.3.0", requests.get("/ws/tv").getPath());
        await(() -> !frames.isEmpty());
        // peek reads the first frame after connecting, which is expected to be the device-info
        // report.
        JSONObject frame = new JSONObject(frames.peek());
        assertEquals("tv_device_info", frame.getString("type"));
        assertEquals("3.3.0", frame.getJSONObject("data").getString("app_version"));
    }

    @Test
    public void locksOnLockedStateAndSendsLockScreenBackOnUnlock() throws Exception {
        startConnected();
        // A locked state sets the key-blocking flag and asks for LockActivity.
        serverWs.send("{\"type\":\"state\",\"data\":{\"status\":\"available\",\"locked\":true}}");
        await(() -> TvAccessibilityService.lockActive);
        nextActivity(LockActivity.class);

        // The started intent is only recorded, so the test builds its own LockActivity to see what
        // the service does to the screen on unlock.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        serverWs.send("{\"type\":\"state\",\"data\":{\"status\":\"active\",\"locked\":false}}");
        // An unlock hides the lock screen by moving its task back, not by finishing it, and clears
        // the key-blocking flag.
        await(() -> shadowOf(lock).isTaskMovedToBack());
        assertFalse(TvAccessibilityService.lockActive);
    }

    @Test
    public void lockScreenShowsServerStateAndLiveConnection() throws Exception {
        startConnected();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // The headline is read from the view with id ad_video, and the connection line from
        // lock_countdown.
        TextView status = lock.findViewById(R.id.ad_video);
        TextView conn = lock.findViewById(R.id.lock_countdown);
        assertEquals("● Terhubung ke server", conn.getText().toString());
        // A timeout status sets both the headline and the line under lock_schedule;
        // overtime_seconds is sent but its display is not checked.
        serverWs.send("{\"type\":\"state\",\"data\":{\"status\":\"timeout\",\"overtime_seconds\":125}}");
        await(() -> status.getText().toString().equals("WAKTU HABIS"));
        assertEquals("Waktu sudah habis, silakan hubungi kasir",
                ((TextView) lock.findViewById(R.id.lock_schedule)).getText().toString());
        // Closing from the server side makes the lock screen switch its connection line to the
        // disconnected text.
        serverWs.close(1000, "bye");
        await(() -> conn.getText().toString().equals("● Server terputus"));
    }

    @Test
    public void infoIsSavedFetchesIdleImageAndShowsOnLockScreen() throws Exception {
        startConnected();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // An info frame with idle_image makes the service request /api/tv/media/idle with the
        // token header. The info JSON is saved to Prefs, and the idle message appears in the view
        // with id unit_name.
        serverWs.send("{\"type\":\"info\",\"data\":{\"unit_name\":\"TV 3\","
                + "\"idle_message\":\"Main yuk\",\"idle_image\":\"h1\"}}");
        await(() -> requests.containsKey("/api/tv/media/idle"));
        assertEquals("tok", requests.get("/api/tv/media/idle").getHeader("X-TV-Token"));
        assertEquals("Main yuk", new JSONObject(Prefs.INSTANCE.getLastInfoJson()).getString("idle_message"));
        assertEquals("Main yuk", ((TextView) lock.findViewById(R.id.unit_name)).getText().toString());
    }

    @Test
    public void warningShowsToastWithoutOverlayPermission() throws Exception {
        startConnected();
        // The warning appears as a toast that joins the title and message with a newline.
        serverWs.send("{\"type\":\"warning\",\"data\":{\"title\":\"Awas\",\"message\":\"5 menit lagi\"}}");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Awas\n5 menit lagi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpairCommandUnpairsOpensPairingAndStops() throws Exception {
        startConnected();
        // Any other command is ignored; only "unpair" unpairs.
        serverWs.send("{\"type\":\"command\",\"data\":{\"command\":\"reboot\"}}");
        // The reason is passed on to the pairing screen as an extra.
        serverWs.send("{\"type\":\"command\",\"data\":{\"command\":\"unpair\",\"reason\":\"Dicabut\"}}");
        await(() -> !Prefs.INSTANCE.isPaired());
        assertEquals("Dicabut", nextActivity(PairingActivity.class).getStringExtra("reason"));
        // Exactly one activity start was recorded, so the reboot command started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rejectedUpgradeUnpairs() throws Exception {
        // A 401 on the upgrade makes the service unpair, open pairing and stop itself without ever
        // connecting.
        reject = "/ws/tv";
        controller.startCommand(0, 1);
        await(() -> !Prefs.INSTANCE.isPaired());
        nextActivity(PairingActivity.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serverDropLocksAndReconnectsAfterOneSecond() throws Exception {
        startConnected();
        serverWs.close(1000, "bye");
        // After the drop, with lock_offline at its default, the TV locks and LockActivity is
        // started.
        await(() -> !LockService.serverConnected);
        // lock_offline is on by default.
        assertTrue(TvAccessibilityService.lockActive);
        nextActivity(LockActivity.class);
        // The reconnect is posted to the main looper with a 1000 ms delay: after 999 ms of looper
        // time no socket exists yet, and the last 1 ms runs it, giving the second handshake.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(service.serverClient.socket);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        await(() -> upgrades.get() == 2 && LockService.serverConnected);
    }

    @Test
    public void refreshFetchesAndAppliesStateAnd401Unpairs() throws Exception {
        controller.withIntent(new Intent(app, LockService.class).setAction(REFRESH)).startCommand(0, 1);
        await(() -> TvAccessibilityService.lockActive);
        RecordedRequest request = requests.get("/api/tv/state");
        assertEquals("tok", request.getHeader("X-TV-Token"));
        assertEquals("3.3.0", request.getHeader("X-TV-Version"));
        assertEquals("Dari HTTP", new JSONObject(Prefs.INSTANCE.getLastInfoJson()).getString("idle_message"));
        nextActivity(LockActivity.class);

        reject = "/api/tv/state";
        controller.startCommand(0, 2);
        await(() -> !Prefs.INSTANCE.isPaired());
        nextActivity(PairingActivity.class);
    }

    @Test
    public void lostConnectionLocksOnlyAfterConnectedAndWithLockWhenOffline() {
        // Going offline before ever connecting does nothing. With lock_offline then turned off, a
        // connect followed by a disconnect also leaves the TV unlocked, with no activity started.
        service.setServerConnected(false);
        Prefs.INSTANCE.setLockWhenOffline(false);
        service.setServerConnected(true);
        service.setServerConnected(false);
        assertFalse(TvAccessibilityService.lockActive);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void autoStandbyWakesPanelWhenSessionStartsAndSleepsItWhenItEnds() throws Exception {
        // With root marked as already checked and absent, standby goes through device admin, which
        // is made active just below.
        DeviceInfo.rootChecked = true; // no su on the test machine
        DeviceInfo.rootAvailable = false;
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, TvAdminReceiver.class));
        // Cleared so that the null check below sees only wake locks taken by this test.
        ShadowPowerManager.clearWakeLocks();
        Prefs.INSTANCE.setAutoStandby(false);
        // With auto standby off, an active session takes no wake lock; the 200 ms sleep gives any
        // background work time to run before the check.
        service.onLockStateChanged(LockState.Companion.fromJson(new JSONObject("{\"status\":\"active\"}")));
        Thread.sleep(200);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        Prefs.INSTANCE.setAutoStandby(true);
        // With auto standby on, the available state puts the panel to sleep (keyguard locked), and
        // a following active state wakes it through a wake lock.
        service.onLockStateChanged(LockState.Companion.fromJson(new JSONObject("{\"status\":\"available\"}")));
        await(keyguard::isKeyguardLocked); // device admin lockNow
        service.onLockStateChanged(LockState.Companion.fromJson(new JSONObject("{\"status\":\"active\"}")));
        await(() -> ShadowPowerManager.getLatestWakeLock() != null);
        // Reset so other tests probe for root again.
        DeviceInfo.rootChecked = false;
    }

    @Test
    public void reconnectBackoffDoublesFromOneSecondUpTo30() {
        WebSocketClient client = service.serverClient;
        client.shouldReconnect = true;
        long now = SystemClock.uptimeMillis();
        // Each direct call schedules a reconnect on the main looper, which is never idled, so
        // every delay is measured from the same `now`. The delays double 1, 2, 4, 8, 16 s, then
        // cap at 30 s instead of 32 s.
        for (long expected : new long[] {1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
            WebSocketClient.handleDisconnect(client);
            assertEquals(expected, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - now);
        }
    }

    @Test
    public void watchdogDelayDoublesFromOneSecondUpTo30AndCountsAttempts() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each scheduleStart sets an elapsed-realtime alarm whose delay doubles up to a 30 s cap
        // and adds one to `attempts`. getNextScheduledAlarm removes the alarm it returns, and the
        // alarm's PendingIntent starts LockService with REFRESH.
        long[] delays = {1000, 2000, 4000, 8000, 16000, 30000, 30000};
        for (int i = 0; i < delays.length; i++) {
            WatchdogScheduler.scheduleStart(app, "test");
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(delays[i], alarm.triggerAtTime - SystemClock.elapsedRealtime());
            assertEquals(i + 1, WatchdogScheduler.attempts);
            Intent started = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(REFRESH, started.getAction());
            assertEquals(LockService.class.getName(), started.getComponent().getClassName());
        }
    }
}
