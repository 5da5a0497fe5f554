/*
 * Runs one lock-service action, chosen by kind, after WebSocketClient or HttpCallback posts it to
 * the owner's main-thread handler. Kind 0 and any kind above 4 mark the server disconnected, and 1
 * reconnects. Kind 2 marks the server connected and reports device info, while 3 and 4 both unpair
 * the device with the same reason. Every case casts owner.listener to LockService, so that
 * listener must be one.
 */
package app.lock;

import android.util.Log;

import kotlin.Result.Failure;
import kotlin.Unit;
import app.tv.device.DeviceInfo;

import com.welbemex.tvclient.service.LockService;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockServiceTask implements Runnable {
    public final int kind;
    public final WebSocketClient owner;

    public LockServiceTask(WebSocketClient owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    WebSocketClient client = this.owner;
                    ((LockService) client.listener).setServerConnected(false);
                    return;
                }

                case 1: {
                    WebSocketClient client = this.owner;
                    // Both conditions are checked again when this runs, after the backoff delay
                    // set in handleDisconnect. In the meantime reconnecting may have been turned
                    // off, or another connect may already have set socket.
                    if (client.shouldReconnect && client.socket == null) {
                        client.connect();
                    }
                    return;
                }

                case 2: {
                    WebSocketClient client = this.owner;
                    LockService lockService = (LockService) client.listener;
                    lockService.setServerConnected(true);
                    Object result;
                    // Any throwable from building or sending the info becomes a Failure and is
                    // only logged, so reporting cannot undo the connected state set above. A null
                    // serverClient leaves result null and logs nothing.
                    try {
                        WebSocketClient serverClient = lockService.serverClient;
                        if (serverClient != null) {
                            serverClient.sendDeviceInfo(DeviceInfo.buildDeviceInfo(lockService));
                            result = Unit.INSTANCE;
                        } else {
                            result = null;
                        }
                    } catch (Throwable th) {
                        result = new Failure(th);
                    }
                    Throwable error = result instanceof Failure ? ((Failure) result).exception : null;
                    if (error != null) {
                        Log.w("DemoKiosk", "gagal melaporkan info perangkat: " + error.getMessage());
                    }
                    return;
                }

                case 3: {
                    WebSocketClient client = this.owner;
                    // JSONObject.put throws JSONException only for a null key or a non-finite
                    // number, and neither occurs here; the catch at the end rethrows it unchecked.
                    JSONObject command = new JSONObject().put("command", "unpair").put("reason", "Perangkat dicabut dari server");
                    ((LockService) client.listener).handleCommand(command, "unpair");
                    return;
                }

                case 4: {
                    WebSocketClient client = this.owner;
                    JSONObject command = new JSONObject().put("command", "unpair").put("reason", "Perangkat dicabut dari server");
                    ((LockService) client.listener).handleCommand(command, "unpair");
                    return;
                }

                default: {
                    WebSocketClient client = this.owner;
                    ((LockService) client.listener).setServerConnected(false);
                    return;
                }
            }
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
