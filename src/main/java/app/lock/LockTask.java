/*
 * Applies one JSON payload from the server to the LockService listener on the handler's thread,
 * choosing the action by kind. Kind 0 and any kind above 4 parse a lock state and report a state
 * change, while 1 and 4 parse and set lock info. Kind 2 shows a warning toast on the overlay, and
 * 3 forwards a command. HttpCallback uses kinds 4 and 5, which behave the same as 1 and 0.
 */
package app.lock;

import com.welbemex.tvclient.data.LockInfo;
import com.welbemex.tvclient.data.LockState;
import com.welbemex.tvclient.service.LockService;

import app.lockscreen.LockOverlay;

import org.json.JSONObject;

public final class LockTask implements Runnable {
    public final int kind;
    public final WebSocketClient owner;
    public final JSONObject payload;

    public LockTask(WebSocketClient client, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = client;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebSocketClient client = this.owner;
                JSONObject data = this.payload;
                LockState state = LockState.Companion.fromJson(data);
                ((LockService) client.listener).onLockStateChanged(state);
                return;
            }
            case 1: {
                WebSocketClient client = this.owner;
                JSONObject data = this.payload;
                LockInfo info = LockInfo.Companion.fromJson(data);
                ((LockService) client.listener).setLockInfo(info);
                return;
            }
            case 2: {
                WebSocketClient client = this.owner;
                JSONObject data = this.payload;
                // Missing title or message keys fall back to the built-in defaults instead of
                // failing, so even an empty payload shows a toast.
                String title = data.optString("title", "Waktu Hampir Habis");
                String message = data.optString("message", "Waktu segera habis");
                LockService lockService = (LockService) client.listener;
                LockOverlay overlay = lockService.overlay;
                overlay.showToast(title, message, 20000L);
                return;
            }
            case 3: {
                WebSocketClient client = this.owner;
                JSONObject data = this.payload;
                // optString gives an empty string when command is absent, and the whole payload is
                // passed along with it.
                String command = data.optString("command");
                ((LockService) client.listener).handleCommand(data, command);
                return;
            }
            case 4: {
                WebSocketClient client = this.owner;
                JSONObject info = this.payload;
                ((LockService) client.listener).setLockInfo(LockInfo.Companion.fromJson(info));
                return;
            }
            default: {
                WebSocketClient client = this.owner;
                JSONObject state = this.payload;
                ((LockService) client.listener).onLockStateChanged(LockState.Companion.fromJson(state));
                return;
            }
        }
    }
}
