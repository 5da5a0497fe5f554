/*
 * Handles the server's HTTP reply about this device's lock on an OkHttp thread, and hands every
 * effect to the owner's main-thread handler as a task. A network failure posts LockServiceTask
 * kind 5, which marks the server disconnected. Status 401 posts kind 4, which unpairs the device.
 * A 2xx body may carry data.info, which is saved to Prefs and applied through LockTask kind 4, and
 * data.state, which is applied through LockTask kind 5. Other status codes change nothing, and the
 * response is closed on every path.
 */
package app.lock;

import android.util.Log;

import kotlin.io.CloseableKt;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.welbemex.tvclient.data.Prefs;

import java.io.EOFException;
import java.io.IOException;

import org.json.JSONObject;

/** Applies the lock info and state returned by the server. */
public final class HttpCallback implements Callback {
    public final WebSocketClient owner;

    public HttpCallback(WebSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        this.owner.handler.post(new LockServiceTask(this.owner, 5));
    }

    @Override
    public void onResponse(Call call, Response response) throws EOFException {
        try {
            ResponseBody body = response.body();
            // A missing body becomes an empty string, so on a 2xx reply the JSON parse below fails
            // and only logs a warning.
            String text = body != null ? body.string() : null;
            if (text == null) {
                text = "";
            }
            int code = response.code();
            if (code == 401) {
                this.owner.handler.post(new LockServiceTask(this.owner, 4));
            } else if (200 <= code && code < 300) {
                try {
                    // A body that is not a JSON object throws into the catch below and is only
                    // logged. Missing data, info or state keys give null and are skipped, so info
                    // and state can each arrive alone.
                    JSONObject data = new JSONObject(text).optJSONObject("data");
                    if (data != null) {
                        JSONObject info = data.optJSONObject("info");
                        if (info != null) {
                            Prefs prefs = Prefs.INSTANCE;
                            String infoJson = info.toString();
                            prefs.setLastInfoJson(infoJson);
                            this.owner.handler.post(new LockTask(this.owner, info, 4));
                        }
                        JSONObject state = data.optJSONObject("state");
                        if (state != null) {
                            this.owner.handler.post(new LockTask(this.owner, state, 5));
                        }
                    }
                } catch (Exception e) {
                    Log.w("DemoKiosk", "state tidak valid: " + e.getMessage());
                }
            }
        } catch (Throwable th) {
            // Closes the response with the error attached, then rethrows the error unchanged,
            // checked exceptions included.
            CloseableKt.closeFinally(response, th);
            throw sneakyThrow(th);
        }
        CloseableKt.closeFinally(response, null);
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
