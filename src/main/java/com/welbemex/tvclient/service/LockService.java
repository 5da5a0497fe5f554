/*
 * Keeps a paired unit's server connection and applies what it sends. onCreate builds the WebSocket
 * client and overlay and registers itself with the accessibility service. onStartCommand stops
 * when unpaired; otherwise it connects and, for a REFRESH start, fetches the state over HTTP.
 * setServerConnected, onLockStateChanged, setLockInfo and handleCommand apply connection, state,
 * info and commands by starting or refreshing LockActivity. The statics serverConnected and
 * lastState are read by the lock screen.
 */
package com.welbemex.tvclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.lock.CommandListener;
import app.lock.HttpCallback;
import app.lock.ImageCache;
import app.lock.ImageRequest;
import app.lock.WebSocketClient;
import app.lockscreen.LockOverlay;
import app.tv.device.DeviceInfo;
import app.tvclient.ui.LockActivityTask;

import com.welbemex.tvclient.data.LockInfo;
import com.welbemex.tvclient.data.LockState;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.system.TvAccessibilityService;
import com.welbemex.tvclient.ui.LockActivity;
import com.welbemex.tvclient.ui.PairingActivity;

import kotlin.Unit;

import listener.LockScreenListener;
import listener.SetupListener;

import okhttp3.WebSocket;

import org.json.JSONObject;

import util.Support;

/**
 * Holds the connection to the server while the unit is paired, and locks or unlocks the TV as
 * the server's state says. Everything here runs on the main thread.
 */
public final class LockService extends Service implements CommandListener, LockScreenListener, SetupListener {
    public WebSocketClient serverClient;
    public LockOverlay overlay;
    /** Whether the socket is open; the lock screen shows it. */
    public static boolean serverConnected;
    /**
     * The last state applied, to tell when a play session starts or ends; the lock screen shows
     * it. Dropped on unpair.
     */
    public static LockState lastState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before anything else, since every later method reads Prefs.
        Prefs.INSTANCE.init(this);
        serverClient = new WebSocketClient(this);
        overlay = new LockOverlay(this);
        // From here the accessibility service reports foreign apps and setup shortcuts to this
        // instance. onDestroy unregisters only if this instance is still the one registered.
        TvAccessibilityService.lockScreenListener = this;
        TvAccessibilityService.setupListener = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unpaired start stops at once. START_NOT_STICKY keeps the system from recreating the
        // service.
        if (!Prefs.INSTANCE.isPaired()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set before connecting, so a later drop counts as lost in setServerConnected. closeSocket
        // clears it.
        serverClient.shouldReconnect = true;
        // Skipped while a socket exists, so repeated starts do not open a second connection.
        if (serverClient.socket == null) {
            serverClient.connect();
        }
        // WatchdogScheduler's alarm sends this action. The HTTP state fetch lets the unit catch up
        // without waiting for a socket message.
        if (intent != null && "com.welbemex.tvclient.REFRESH".equals(intent.getAction())) {
            ImageRequest build = new ImageRequest();
            build.url(Prefs.INSTANCE.getServerUrl() + "/api/tv/state");
            build.addHeader("X-TV-Token", Prefs.INSTANCE.getToken());
            build.addHeader("X-TV-Version", "3.3.0");
            serverClient.client.newCall(build.build()).enqueue(new HttpCallback(serverClient));
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Losing the connection locks the TV when the lock-when-offline setting is on; a connection
     * closed on purpose (unpair, service stopping) is not lost. A change refreshes the lock screen.
     */
    public void setServerConnected(boolean connected) {
        // Example: connected before, now not, with shouldReconnect true, gives lost = true. After
        // closeSocket, shouldReconnect is false, so the same change does not lock.
        boolean lost = serverConnected && !connected && serverClient.shouldReconnect;
        boolean changed = serverConnected != connected;
        serverConnected = connected;
        if (lost && Prefs.INSTANCE.getLockWhenOffline()) {
            Log.i("JgrTvClient", "koneksi server terputus → kunci TV");
            // Sets the same flag that onLockStateChanged sets from the server's locked value.
            TvAccessibilityService.lockActive = true;
            showLockScreen();
        }
        if (changed) {
            refreshLockScreen();
        }
    }

    public void onLockStateChanged(LockState state) {
        // Read before lastState is replaced. A null previous state counts as not playing, so the
        // first playing state after a start or unpair wakes the panel.
        boolean wasPlaying = lastState != null && lastState.isPlaying();
        lastState = state;
        TvAccessibilityService.lockActive = state.getLocked();
        LockActivity current = LockActivity.Companion.getCurrent();
        if (state.getLocked()) {
            showLockScreen();
        } else if (current != null) {
            // An unlock closes nothing directly. It posts kind 0 to the shown LockActivity through
            // the client's handler.
            serverClient.handler.post(new LockActivityTask(current, 0));
        }
        refreshLockScreen();
        // Auto standby: the panel wakes when a session starts and sleeps when it ends.
        if (Prefs.INSTANCE.getAutoStandby() && wasPlaying != state.isPlaying()) {
            boolean on = state.isPlaying();
            // setScreenPower runs on its own thread, off the main thread. Its ScreenOffResult is
            // not used.
            new Thread(() -> DeviceInfo.setScreenPower(this, on)).start();
        }
    }

    public void setLockInfo(LockInfo info) {
        // ImageCache gives no callback when the file is already on disk or in flight, so the
        // immediate refresh below covers that case. The callback refreshes again once a download
        // lands.
        ImageCache.download("idle", info.getIdleImage(), () -> {
            refreshLockScreen();
            return Unit.INSTANCE;
        });
        refreshLockScreen();
    }

    @Override
    public void handleCommand(JSONObject data, String command) {
        // Only unpair is acted on; any other command is logged and dropped.
        if (!"unpair".equals(command)) {
            Log.i("JgrTvClient", "perintah diabaikan: " + command);
            return;
        }
        Log.w("JgrTvClient", "perangkat dicabut dari server");
        // Cleared before closeSocket and stopSelf, so setServerConnected sees no reconnect intent
        // and onDestroy sends no restart broadcast.
        Prefs.INSTANCE.clearPairing();
        lastState = null;
        TvAccessibilityService.lockActive = false;
        // Turns off the home-launcher alias that DeviceInfoTest shows setHomeLauncher toggling.
        DeviceInfo.setHomeLauncher(this, false);
        closeSocket();
        LockActivity current = LockActivity.Companion.getCurrent();
        if (current != null) {
            // Kind 1 is posted to a shown lock screen on unpair, where unlocking posts kind 0.
            serverClient.handler.post(new LockActivityTask(current, 1));
        }
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK replaces the app's
        // existing task. The server's reason is passed on, or "" if it is absent.
        startActivity(new Intent(this, PairingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("reason", data.optString("reason")));
        stopSelf();
    }

    @Override
    public void onForeignApp(String packageName) {
        showLockScreen();
    }

    @Override
    public void onSetupRequested() {
        Support.openSetup(this);
    }

    @Override
    public void onDestroy() {
        // Closing first clears shouldReconnect, so the stop never counts as a lost connection.
        closeSocket();
        if (TvAccessibilityService.lockScreenListener == this) TvAccessibilityService.lockScreenListener = null;
        if (TvAccessibilityService.setupListener == this) TvAccessibilityService.setupListener = null;
        // Still paired: ServiceRestartReceiver schedules a new start.
        if (Prefs.INSTANCE.isPaired()) {
            DeviceInfo.sendRestartBroadcast(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void closeSocket() {
        // Cleared first, so the setServerConnected(false) below does not treat this as a loss and
        // lock the TV.
        serverClient.shouldReconnect = false;
        setServerConnected(false);
        WebSocket socket = serverClient.socket;
        // Nulled before close, so SocketListener's identity checks ignore this socket's own
        // onClosed and onFailure.
        serverClient.socket = null;
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    private void showLockScreen() {
        // REORDER_TO_FRONT brings an existing LockActivity forward instead of stacking another
        // one.
        startActivity(new Intent(this, LockActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private void refreshLockScreen() {
        // Nothing happens when no LockActivity is live.
        LockActivity current = LockActivity.Companion.getCurrent();
        if (current != null) {
            current.refreshLockInfo();
        }
    }
}
