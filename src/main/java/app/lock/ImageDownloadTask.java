/*
 * Finishes one image download. The key is dropped from ImageCache.pending whatever the outcome. A
 * success then evicts the cached entry for the kind and hash, logs it and calls onReady, while a
 * failure only logs the HTTP status.
 */
package app.lock;

import android.util.Log;

import kotlin.jvm.functions.Function0;
import okhttp3.Response;

public final class ImageDownloadTask implements Runnable {
    public final String key;
    public final boolean success;
    public final String kind;
    public final String hash;
    public final Function0 onReady;
    public final Response response;

    public ImageDownloadTask(String key, boolean success, String kind, String hash, Function0 onReady, Response response) {
        this.key = key;
        this.success = success;
        this.kind = kind;
        this.hash = hash;
        this.onReady = onReady;
        this.response = response;
    }

    @Override
    public final void run() {
        String key = this.key;
        String kind = this.kind;
        String hash = this.hash;
        Function0 onReady = this.onReady;
        Response response = this.response;
        ImageCache.pending.remove(key);

        if (this.success) {
            ImageCache.evict(kind, hash);
            Log.i("DemoKiosk", "gambar " + kind + " diperbarui (" + hash + ')');
            onReady.invoke();
            return;
        }
        // Reading the status here needs a non-null response whenever success is false.
        Log.w("DemoKiosk", "gambar " + kind + " gagal diunduh: HTTP " + response.code());
    }
}
