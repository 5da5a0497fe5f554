package app.lock;

import org.json.JSONObject;

/** Receives what the server sends over the WebSocket; LockService is the one listener. */
public interface CommandListener {
    void handleCommand(JSONObject data, String command);
}
