/*
 * Keeps one WebSocket to the paired server and falls back to HTTP for sending device info. connect
 * opens the socket only when reconnecting is wanted and the device is paired, and the
 * SocketListener it creates receives the socket's events. handleDisconnect clears socket and
 * schedules LockServiceTask kind 1, which calls connect again after a growing delay. socket and
 * shouldReconnect together decide whether a reconnect goes ahead, and every posted task runs on
 * the main looper.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import app.common.CommonCallback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import app.socket.SocketListener;

import com.welbemex.tvclient.data.Prefs;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klien WebSocket ke server TV.
 *
 * Auto-reconnect dengan exponential backoff.
 */
public final class WebSocketClient {
    public final CommandListener listener;
    public final Handler handler;
    public final OkHttpClient client;
    public WebSocket socket;
    public boolean shouldReconnect;
    public final TaskRunnable scheduler;
    public int retryCount;

    public WebSocketClient(CommandListener listener) {
        this.listener = listener;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        TimeUnit unit2 = TimeUnit.MILLISECONDS;
        // A zero read timeout means OkHttp never times out waiting for frames, so an idle socket
        // stays open; the 20-second pings are what catch a dead connection.
        builder.readTimeout(0L, unit2);
        builder.pingInterval(20L, unit);
        builder.retryOnConnectionFailure(true);
        this.client = new OkHttpClient(builder);
        // Every LockTask and LockServiceTask is posted here, so each runs on the main thread
        // whichever OkHttp thread posted it.
        this.handler = new Handler(Looper.getMainLooper());
        this.scheduler = new TaskRunnable(1, this);
    }

    /** Marks the server as disconnected and, if still wanted, schedules a reconnect with backoff. */
    public static final void handleDisconnect(WebSocketClient client) {
        client.socket = null;
        Handler handler = client.handler;
        handler.post(new LockServiceTask(client, 0));
        if (client.shouldReconnect) {
            // The delay doubles from one second up to a 30-second cap: retryCount 0 gives 1000 ms,
            // 3 gives 8000 ms, 4 gives 16000 ms, and 5 or more gives 32000, capped to 30000.
            long delay = Math.min(30000L, (1 << Math.min(client.retryCount, 5)) * 1000L);
            client.retryCount++;
            Log.i("DemoKiosk", "reconnect dalam " + delay + "ms");
            handler.postDelayed(new LockServiceTask(client, 1), delay);
        }
    }

    public final void connect() {
        // If reconnecting is off or the device is unpaired, nothing happens and socket is left as
        // it was.
        if (this.shouldReconnect) {
            Prefs prefs = Prefs.INSTANCE;
            if (prefs.isPaired()) {
                ImageRequest builder = new ImageRequest();
                builder.url(prefs.wsUrl());
                Request request = builder.build();
                Log.i("DemoKiosk", "menyambung ke " + prefs.wsUrl());
                SocketListener socketListener = new SocketListener(this);
                WebSocket webSocket = this.client.newWebSocket(request, socketListener);
                // Set at once, before the socket opens. Reconnects wait until handleDisconnect
                // clears it.
                this.socket = webSocket;
            }
        }
    }

    /** Sends the device info over the socket when it can queue it, otherwise over HTTP. */
    public final void sendDeviceInfo(JSONObject info) {
        try {
            String message = new JSONObject().put("type", "tv_device_info").put("data", info).toString();
            WebSocket socket = this.socket;
            if (socket != null) {
                // send returns false when the socket is closing or its outgoing queue is full, and
                // then the info goes out over HTTP instead.
                boolean queued = socket.send(message);
                if (queued) {
                    Log.i("DemoKiosk", "info perangkat dikirim lewat WebSocket");
                    return;
                }
            }
            ImageRequest builder = new ImageRequest();
            Prefs prefs = Prefs.INSTANCE;
            builder.url(prefs.getServerUrl() + "/api/tv/device-info");
            builder.addHeader("X-TV-Token", prefs.getToken());
            builder.addHeader("X-TV-Version", "3.3.0");
            // The HTTP body is the bare info object, not the typed envelope sent over the socket.
            String body = info.toString();
            builder.setMethod("POST", RequestBody.create(body, MediaType.get("application/json")));
            Request request = builder.build();
            this.client.newCall(request).enqueue(new CommonCallback(10));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
