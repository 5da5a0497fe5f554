/*
 * Performs device pairing off the main thread. A POST carrying the entered code and device details
 * goes to the server's pairing endpoint, and the reply is reduced to either a token with LockInfo
 * or a Result.Failure holding a readable message. That outcome is posted to the activity's handler
 * as a PairingResultTask, which applies it. Mode 0 always posts exactly one result, whether the
 * request succeeds, is rejected or throws.
 */
package app.tvclient.ui;

import okhttp3.MediaType;
import android.os.Build;

import okhttp3.OkHttpClient;

import app.tv.device.DeviceInfo;

import com.welbemex.tvclient.data.LockInfo;
import com.welbemex.tvclient.ui.PairingActivity;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Result;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Action 0 pairs the device with the server, and any other value does nothing. The three Object
 * fields are cast for that mode, so callers must pass matching
 * types.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Selects the mode in run; only 0 has behaviour.
     */
    public final int action;

    public final Object first;

    public final Object second;

    public final Object third;

    public BackgroundTask(final Object first, final Object second, final Object third, final int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // In mode 0, first is the server base URL, second is the six-character code, and
                // third is the activity that gets the result.
                final String server = (String) first;
                final String code = (String) second;
                final PairingActivity pairingActivity = (PairingActivity) third;
                final String macAddress = DeviceInfo.getMacAddress();
                final String model = Build.MODEL;
                // Holds either a Pair of token and LockInfo, or a Result.Failure
                Serializable result;
                try {
                    // Build.MODEL may be null, so "Android TV" serves as the device name in that
                    // case.
                    final String deviceName = model == null ? "Android TV" : model;
                    final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    final TimeUnit unit = TimeUnit.SECONDS;
                    // The connection must open within 8 seconds and each read must finish within
                    // 15 seconds, or the call throws into the catch below.
                    clientBuilder.connectTimeout(8L, unit);
                    clientBuilder.readTimeout(15L, unit);
                    final OkHttpClient client = new OkHttpClient(clientBuilder);
                    // The JSON body carries the code, device name, manufacturer plus model, app
                    // version and the MAC address from DeviceInfo.
                    final String payload = new JSONObject().put("code", code).put("device_name", deviceName)
                            .put("model", Build.MANUFACTURER + " " + model).put("app_version", "3.3.0")
                            .put("mac_address", macAddress).toString();
                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(server.concat("/api/tv/pair"));
                    requestBuilder.method("POST", RequestBody.create(payload, MediaType.get("application/json")));
                    final Request request = requestBuilder.build();
                    // try-with-resources closes the response after the body is read.
                    try (Response response = client.newCall(request).execute()) {
                        final ResponseBody responseBody = response.body();
                        final String text = responseBody != null ? responseBody.string() : null;
                        JSONObject body;
                        try {
                            // An empty or non-JSON body leaves body null, so error pages are still
                            // handled through the status code alone.
                            body = new JSONObject(text == null ? "" : text);
                        }
                        catch (final Throwable t) {
                            body = null;
                        }
                        final int status = response.code();
                        // For a non-2xx reply the server's "message" is used if it is non-blank;
                        // otherwise, for example, status 403 gives a message ending in "(kode
                        // 403)".
                        if (!(200 <= status && status < 300)) {
                            String message = body != null ? body.optString("message") : null;
                            if (message == null || StringsKt.isBlank(message)) {
                                message = null;
                            }
                            result = new Result.Failure(new IllegalStateException(
                                    message == null ? "Server menolak (kode " + status + ")" : message));
                        }
                        else {
                            // A 2xx reply is only accepted if it has a "data" object.
                            final JSONObject data = body != null ? body.optJSONObject("data") : null;
                            if (data == null) {
                                result = new Result.Failure(new IllegalStateException("Balasan server tidak valid"));
                            }
                            else {
                                // optString returns an empty string for a missing key, so a
                                // missing token falls through to the blank-token failure.
                                final String token = data.optString("token");
                                Objects.requireNonNull(token);
                                if (!StringsKt.isBlank(token)) {
                                    final JSONObject infoJson = data.optJSONObject("info");
                                    LockInfo info;
                                    // A missing or unparseable "info" object falls back to a
                                    // default LockInfo, so pairing still succeeds with the token
                                    // alone.
                                    if (infoJson == null || (info = LockInfo.Companion.fromJson(infoJson)) == null) {
                                        info = new LockInfo();
                                    }
                                    result = new Pair<>(token, info);
                                }
                                else {
                                    result = new Result.Failure(new IllegalStateException("Token kosong"));
                                }
                            }
                        }
                    }
                }
                catch (final Exception e) {
                    // Network errors, JSON building errors and body read errors all end up here,
                    // and their message is prefixed.
                    result = new Result.Failure(new IllegalStateException("Tidak bisa menghubungi server: " + e.getMessage()));
                }
                // The result is handed to the activity's handler so that PairingResultTask runs on
                // that handler's thread.
                pairingActivity.handler.post(new PairingResultTask(result, server, macAddress, pairingActivity));
                return;
            }
        }
    }
}
