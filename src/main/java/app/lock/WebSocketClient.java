package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bytes.ByteData;
import app.collections.CollectionUtils;
import app.common.CommonCallback;
import app.http.HttpClient;
import app.http.HttpClientBuilder;
import app.http.HttpProtocol;
import app.http.HttpRequest;
import app.httpcall.HttpCall;
import app.httputil.Durations;
import app.httputil.EventFactory;
import app.scheduling.TaskScheduler;
import app.socket.SocketListener;
import app.socket.UpgradeCallback;
import app.support.BodyFactory;
import app.tasks.TaskRunnable;
import app.websocket.TextMessage;
import app.websocket.WebSocketConnection;

import com.welbemex.tvclient.data.Prefs;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klien WebSocket ke server TV.
 *
 * Auto-reconnect dengan exponential backoff.
 */
public final class WebSocketClient {
    /**
     * All listener calls cast this to LockService.
     */
    public final CommandListener listener;
    public final Handler handler;
    public final HttpClient client;
    public WebSocketConnection socket;
    public boolean shouldReconnect;
    public final TaskRunnable scheduler;
    public int retryCount;

    public WebSocketClient(CommandListener listener) {
        this.listener = listener;
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        // 8 s connect timeout.
        builder.connectTimeout = Durations.check("timeout", 8L, unit);
        TimeUnit unit2 = TimeUnit.MILLISECONDS;
        // Read timeout of 0 ms, because the socket may sit idle between server messages. Pings are
        // sent every 20 s.
        builder.readTimeout = Durations.check("timeout", 0L, unit2);
        builder.pingInterval = Durations.check("interval", 20L, unit);
        builder.retryOnConnectionFailure = true;
        this.client = new HttpClient(builder);
        // Everything posted here runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.scheduler = new TaskRunnable(1, this);
    }

    /** Marks the server as disconnected and, if still wanted, schedules a reconnect with backoff. */
    public static final void handleDisconnect(WebSocketClient client) {
        // Cleared first so the delayed reconnect task sees no socket and connects.
        client.socket = null;
        Handler handler = client.handler;
        handler.post(new LockServiceTask(client, 0));
        if (client.shouldReconnect) {
            // The shift is capped at 5, so the int cannot overflow. retryCount 0 → 1000 ms, 1 →
            // 2000, 2 → 4000, 3 → 8000, 4 → 16000, and 5 or more → 32000, capped to 30000.
            long delay = Math.min(30000L, (1 << Math.min(client.retryCount, 5)) * 1000L);
            client.retryCount++;
            Log.i("DemoKiosk", "reconnect dalam " + delay + "ms");
            handler.postDelayed(new LockServiceTask(client, 1), delay);
        }
    }

    public final void connect() {
        // Does nothing unless reconnecting is wanted and the device is paired.
        if (this.shouldReconnect) {
            Prefs prefs = Prefs.INSTANCE;
            if (prefs.isPaired()) {
                ImageRequest build = new ImageRequest();
                build.url(prefs.wsUrl());
                HttpRequest request = build.build();
                Log.i("DemoKiosk", "menyambung ke " + prefs.wsUrl());
                SocketListener socketListener = new SocketListener(this);
                HttpClient client = this.client;
                WebSocketConnection webSocket = new WebSocketConnection(TaskScheduler.INSTANCE, request, socketListener,
                        new Random(), client.pingInterval, client.minDeflateSize);
                // The header is added below for the handshake, so one already present on the
                // request fails the socket instead of connecting.
                if (request.headers.get("Sec-WebSocket-Extensions") != null) {
                    webSocket.fail(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null);
                } else {
                    // Copy of the shared client's settings, limited to HTTP/1.1 for the upgrade.
                    HttpClientBuilder builder = new HttpClientBuilder();
                    builder.dispatcher = client.dispatcher;
                    builder.connectionPool = client.connectionPool;
                    CollectionUtils.addAll(builder.interceptors, client.interceptors);
                    CollectionUtils.addAll(builder.networkInterceptors, client.networkInterceptors);
                    builder.retryOnConnectionFailure = client.retryOnConnectionFailure;
                    builder.authenticator = client.authenticator;
                    builder.followRedirects = client.followRedirects;
                    builder.followSslRedirects = client.followSslRedirects;
                    builder.cookieJar = client.cookieJar;
                    builder.dns = client.dns;
                    builder.proxy = client.proxy;
                    builder.proxySelector = client.proxySelector;
                    builder.proxyAuthenticator = client.proxyAuthenticator;
                    builder.socketFactory = client.socketFactory;
                    builder.sslSocketFactory = client.sslSocketFactory;
                    builder.trustManager = client.trustManager;
                    builder.connectionSpecs = client.connectionSpecs;
                    builder.protocols = client.protocols;
                    builder.hostnameVerifier = client.hostnameVerifier;
                    builder.certificatePinner = client.certificatePinner;
                    builder.certificateChainCleaner = client.certificateChainCleaner;
                    builder.callTimeout = client.callTimeout;
                    builder.connectTimeout = client.connectTimeout;
                    builder.readTimeout = client.readTimeout;
                    builder.writeTimeout = client.writeTimeout;
                    builder.pingInterval = client.pingInterval;
                    builder.minDeflateSize = client.minDeflateSize;
                    builder.routeDatabase = client.routeDatabase;
                    // A fresh event listener factory, so events for the upgrade call are not
                    // shared with the base client.
                    builder.eventListenerFactory = new EventFactory();
                    List<HttpProtocol> protocols = WebSocketConnection.HTTP1_ONLY;
                    ArrayList<HttpProtocol> list = new ArrayList<>(protocols);
                    HttpProtocol priorKnowledge = HttpProtocol.H2_PRIOR_KNOWLEDGE;
                    // HTTP1_ONLY passes these checks. They reject lists that mix
                    // h2_prior_knowledge with other protocols, lack HTTP/1.1, or include HTTP/1.0
                    // or null.
                    if (!list.contains(priorKnowledge) && !list.contains(HttpProtocol.HTTP_1_1)) {
                        throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + list);
                    }
                    if (list.contains(priorKnowledge) && list.size() > 1) {
                        throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + list);
                    }
                    if (list.contains(HttpProtocol.HTTP_1_0)) {
                        throw new IllegalArgumentException("protocols must not contain http/1.0: " + list);
                    }
                    if (list.contains(null)) {
                        throw new IllegalArgumentException("protocols must not contain null");
                    }
                    list.remove(HttpProtocol.SPDY_3);
                    // The copied route database is discarded when the protocol list differs from
                    // the base client's.
                    if (!list.equals(builder.protocols)) {
                        builder.routeDatabase = null;
                    }
                    builder.protocols = Collections.unmodifiableList(list);
                    HttpClient upgradeClient = new HttpClient(builder);
                    // Handshake headers for the WebSocket upgrade.
                    ImageRequest upgrade = request.newBuilder();
                    upgrade.addHeader("Upgrade", "websocket");
                    upgrade.addHeader("Connection", "Upgrade");
                    // Per RFC 6455, the server must answer with a Sec-WebSocket-Accept derived
                    // from this key.
                    upgrade.addHeader("Sec-WebSocket-Key", webSocket.key);
                    upgrade.addHeader("Sec-WebSocket-Version", "13");
                    upgrade.addHeader("Sec-WebSocket-Extensions", "permessage-deflate");
                    HttpRequest upgradeRequest = upgrade.build();
                    webSocket.call = new HttpCall(upgradeClient, upgradeRequest, true);
                    webSocket.call.enqueue(new UpgradeCallback(webSocket, upgradeRequest));
                }
                // Set even when the socket failed above. Reconnects wait until handleDisconnect
                // clears it.
                this.socket = webSocket;
            }
        }
    }

    /** Sends the device info over the socket when it can queue it, otherwise over HTTP. */
    public final void sendDeviceInfo(JSONObject info) {
        try {
            String message = new JSONObject().put("type", "tv_device_info").put("data", info).toString();
            WebSocketConnection socket = this.socket;
            if (socket != null) {
                ByteData bytes = CommonCallback.encodeUtf8(message);
                boolean queued = false;
                // The state check and the queue update happen together under the socket's monitor.
                synchronized (socket) {
                    if (!socket.failed && !socket.enqueuedClose) {
                        long queueSize = socket.queueSize;
                        byte[] data = bytes.data;
                        // The outgoing queue is capped at 16 MiB; past that the socket is closed.
                        if (data.length + queueSize <= 16777216L) {
                            socket.queueSize = queueSize + data.length;
                            socket.messageQueue.add(new TextMessage(bytes));
                            socket.runWriter();
                            queued = true;
                        } else {
                            // 1001 is the "going away" close code. The message is not queued and
                            // goes over HTTP instead.
                            socket.close(1001, null);
                        }
                    }
                }
                // Falls through to HTTP when there is no socket, the socket has failed or is
                // closing, or the queue is full.
                if (queued) {
                    Log.i("DemoKiosk", "info perangkat dikirim lewat WebSocket");
                    return;
                }
            }
            ImageRequest build = new ImageRequest();
            Prefs prefs = Prefs.INSTANCE;
            build.url(prefs.getServerUrl() + "/api/tv/device-info");
            // Authenticates with the stored pairing token.
            build.addHeader("X-TV-Token", prefs.getToken());
            build.addHeader("X-TV-Version", "3.3.0");
            // Over HTTP the body is the bare info, without the "type" wrapper used on the socket.
            String body = info.toString();
            build.method("POST", BodyFactory.createBody(body, BodyFactory.parseMediaType("application/json")));
            HttpRequest request = build.build();
            new HttpCall(this.client, request, false).enqueue(new CommonCallback(10));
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
