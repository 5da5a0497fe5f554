package app.tvclient.ui;

import android.content.Context;
import android.os.Build;

import androidx.emoji2.text.s;

import app.tv.device.DeviceInfo;

import com.welbemex.tvclient.data.LockInfo;
import com.welbemex.tvclient.ui.PairingActivity;

import d0.q_2;
import d0.r_2;
import d0.t_2;
import d0.v_2;
import d0.w_2;

import h0.j_2;

import N.i_2;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Result;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import util.AppUtils;

/**
 * Two modes chosen by action: 0 pairs the device with the server, and any other value starts emoji
 * metadata loading. The three Object fields are cast per mode, so callers must pass matching
 * types.
 */
public final class BackgroundTask implements Runnable {

    public final int action;

    public final Object first;

    public final Object second;

    public final Object cs;

    public BackgroundTask(final Object first, final Object second, final Object cs, final int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.cs = cs;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // In mode 0, first is the server base URL, second is the six-character code, and
                // cs is the activity that gets the result.
                final String server = (String) first;
                final String code = (String) second;
                final PairingActivity pairingActivity = (PairingActivity) cs;
                final String macAddress = DeviceInfo.getMacAddress();
                final String model = Build.MODEL;
                // Holds either a Pair of token and LockInfo, or a Result.Failure
                Serializable result;
                try {
                    // A null model falls back to a fixed device name.
                    final String deviceName = model == null ? "Android TV" : model;
                    final q_2 clientBuilder = new q_2();
                    final TimeUnit unit = TimeUnit.SECONDS;
                    // The two timeouts are set to 8 and 15 seconds.
                    clientBuilder.x = e0.c.b("timeout", 8L, unit);
                    clientBuilder.y = e0.c.b("timeout", 15L, unit);
                    final r_2 client = new r_2(clientBuilder);
                    final String string = new JSONObject().put("code", code).put("device_name", deviceName)
                            .put("model", Build.MANUFACTURER + " " + model).put("app_version", "3.3.0")
                            .put("mac_address", macAddress).toString();
                    final i_2 requestBuilder = new i_2();
                    requestBuilder.f(server.concat("/api/tv/pair"));
                    requestBuilder.e("POST", l0.e_2.n(string, l0.e_2.t("application/json")));
                    final t_2 request = requestBuilder.a();
                    try (v_2 response = new j_2(client, request, false).f()) {
                        final w_2 responseBody = response.g;
                        final String text = responseBody != null ? responseBody.F() : null;
                        JSONObject body;
                        // An empty or non-JSON body becomes null instead of failing, so a non-2xx
                        // status can still be reported.
                        try {
                            body = new JSONObject(text == null ? "" : text);
                        }
                        catch (final Throwable t) {
                            body = null;
                        }
                        final int status = response.d;
                        // Outside 200 to 299, the server's non-blank "message" is used. Otherwise
                        // the message carries the status code.
                        if (!(200 <= status && status < 300)) {
                            String message = body != null ? body.optString("message") : null;
                            if (message == null || StringsKt.isBlank(message)) {
                                message = null;
                            }
                            result = new Result.Failure(new IllegalStateException(
                                    message == null ? "Server menolak (kode " + status + ")" : message));
                        }
                        else {
                            final JSONObject data = body != null ? body.optJSONObject("data") : null;
                            if (data == null) {
                                result = new Result.Failure(new IllegalStateException("Balasan server tidak valid"));
                            }
                            else {
                                // optString returns "" for a missing key, so a missing token is
                                // caught by the blank check.
                                final String token = data.optString("token");
                                Objects.requireNonNull(token);
                                if (!StringsKt.isBlank(token)) {
                                    final JSONObject infoJson = data.optJSONObject("info");
                                    LockInfo info;
                                    // Missing or unparsable info gets a default LockInfo, so a
                                    // success always carries non-null info.
                                    if (infoJson == null || (info = LockInfo.Companion.fromJson(infoJson)) == null) {
                                        info = new LockInfo(null, null, null, null, null, null, 0, null, null, null, null, null, null, false, null, 0, null, 131071, null);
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
                    // Any Exception thrown while building, sending or reading the response becomes
                    // a Failure with that message. Errors that are not Exceptions are not caught.
                    result = new Result.Failure(new IllegalStateException("Tidak bisa menghubungi server: " + e.getMessage()));
                }
                // Success and failure are both posted to the activity's handler, so the result is
                // applied on the handler's thread.
                pairingActivity.handler.post(new PairingResultTask(result, server, macAddress, pairingActivity));
                return;
            }
            default: {
                final E.b_2 loader = (E.b_2) first;
                final l0.e_2 callback = (l0.e_2) second;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) cs;
                // Any throwable, including a missing font provider, is reported to the callback,
                // and the executor is shut down. Otherwise the executor stays in use by the
                // loader.
                try {
                    final s fontProvider = AppUtils.getFontProvider((Context) loader.a);
                    if (fontProvider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    final androidx.emoji2.text.r_2 metadataLoader = (androidx.emoji2.text.r_2) fontProvider.a;
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = threadPoolExecutor;
                    }
                    fontProvider.a.i(new androidx.emoji2.text.m_2(callback, threadPoolExecutor));
                }
                catch (final Throwable t) {
                    callback.E(t);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
        }
    }
}
