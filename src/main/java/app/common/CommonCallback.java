package app.common;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Answer of a fire-and-forget POST such as the device-info report: closes it, logs a failure. */
public final class CommonCallback implements Callback {
    public final int kind;

    public CommonCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("DemoKiosk", "kirim ke server gagal: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
    }
}
