package app.lock;

import android.util.Log;

import app.functions.Action;
import app.http.HttpResponse;

public final class ImageDownloadTask implements Runnable {
    public final String key;
    public final boolean success;
    public final String kind;
    public final String hash;
    public final Action onReady;
    public final HttpResponse response;

    public ImageDownloadTask(String key, boolean success, String kind, String hash, Action onReady, HttpResponse response) {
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
        Action onReady = this.onReady;
        HttpResponse response = this.response;
        // Removed on both outcomes, so a later request for the same key can download again.
        ImageCache.pending.remove(key);

        if (this.success) {
            // The old cached image is evicted before onReady runs, so the reload reads the new
            // file.
            ImageCache.evict(kind, hash);
            Log.i("DemoKiosk", "gambar " + kind + " diperbarui (" + hash + ')');
            onReady.invoke();
            return;
        }
        // response is only read on failure and must be non-null then.
        Log.w("DemoKiosk", "gambar " + kind + " gagal diunduh: HTTP " + response.code);
    }
}
