/*
 * Routes an OkHttp WebSocket's callbacks to its WebSocketClient. An open resets the retry count
 * and posts a kind-2 LockServiceTask. Each known message type becomes a LockTask of kind 0 to 3 on
 * the owner's handler. Close and failure go to handleDisconnect, or a 401 posts a kind-3
 * LockServiceTask. The owner.socket identity checks stop callbacks from a replaced or cleared
 * socket from touching the current one.
 */
package app.socket;

import android.util.Log;

import app.lock.LockServiceTask;
import app.lock.LockTask;
import app.lock.WebSocketClient;

import com.welbemex.tvclient.data.Prefs;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Turns the socket's events into tasks on the client's main-thread handler. Close and failure of a
 * socket that is no longer the client's current one are ignored.
 */
public final class SocketListener extends WebSocketListener {
    public final WebSocketClient owner;

    public SocketListener(WebSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Cleared on each successful open, so the retry count starts from zero again.
        owner.retryCount = 0;
        // OkHttp calls listeners on its own thread, so the work is posted to the owner's handler
        // instead of run here.
        owner.handler.post(new LockServiceTask(owner, 2));
    }

    /** Messages are {"type": …, "data": {…}}; unknown types and malformed text are logged. */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            JSONObject data = message.optJSONObject("data");
            // A missing or non-object data field becomes an empty object, so the tasks never
            // receive null.
            if (data == null) data = new JSONObject();
            // optString gives "" for a missing type, which falls through to the default branch.
            // Kinds: state 0, info 1, warning 2, command 3.
            switch (type) {
                case "state":
                    owner.handler.post(new LockTask(owner, data, 0));
                    break;
                case "info":
                    // Only info is also kept in Prefs, as JSON text, before its task is posted.
                    Prefs.INSTANCE.setLastInfoJson(data.toString());
                    owner.handler.post(new LockTask(owner, data, 1));
                    break;
                case "warning":
                    owner.handler.post(new LockTask(owner, data, 2));
                    break;
                case "command":
                    owner.handler.post(new LockTask(owner, data, 3));
                    break;
                default:
                    Log.i("DemoKiosk", "pesan tidak dikenal: " + type);
            }
        } catch (Exception e) {
            // Malformed JSON and anything else thrown while routing is logged and the message is
            // dropped.
            Log.w("DemoKiosk", "pesan tidak valid: " + e.getMessage());
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close frame with the normal-closure code 1000, which completes the
        // close handshake.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // A socket that closeSocket already nulled, or one that was replaced, no longer matches,
        // so its close is not treated as a disconnect.
        if (owner.socket == webSocket) WebSocketClient.handleDisconnect(owner);
    }

    /** A 401 answer to the upgrade means the token was revoked: kind 3 unpairs. */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // Failures of a socket that is no longer current are dropped before anything is logged.
        if (owner.socket != webSocket) return;
        Log.w("DemoKiosk", "WebSocket gagal: " + t.getMessage());
        // response is null when the failure happened without an HTTP answer, for example on a
        // network error. Those go to the reconnect path.
        if (response != null && response.code() == 401) {
            owner.handler.post(new LockServiceTask(owner, 3));
        } else {
            WebSocketClient.handleDisconnect(owner);
        }
    }
}
