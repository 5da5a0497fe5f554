/*
 * Keeps downloaded images for media ids both as files named "<id>-<hash>" in dir and as decoded
 * bitmaps in memory. download fetches a missing file in the background through the shared OkHttp
 * client, using ImageRequest both to build the request and to receive the response. get returns
 * the bitmap for an id and hash, from memory or by decoding the stored file. pending holds the
 * "<id>-<hash>" keys of downloads in flight, and evict removes files left from other hashes. dir
 * must be set before use: get and download return early while it is null, but fileFor and evict
 * throw.
 */
package app.lock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import kotlin.Result.Failure;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import com.welbemex.tvclient.data.Prefs;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import kotlin.Pair;

import kotlin.text.StringsKt;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

public abstract class ImageCache {
    public static final Handler handler;
    public static File dir;
    public static final LinkedHashSet pending;
    /**
     * Maps an id to a Pair of the hash it was decoded for and its bitmap, which is null when
     * decoding failed.
     */
    public static final LinkedHashMap memory;
    public static final OkHttpClient client;

    static {
        // Download callbacks post their results through this handler so they run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        pending = new LinkedHashSet();
        memory = new LinkedHashMap();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // A call fails if connecting takes over 8 seconds or a single read waits over 30 seconds.
        builder.connectTimeout(8L, timeUnit);
        builder.readTimeout(30L, timeUnit);
        client = new OkHttpClient(builder);
    }

    /**
     * Returns null for a blank hash, a null dir or a missing file. A memory entry is used only
     * when its hash matches and its bitmap is not null. Otherwise the file is decoded again and
     * the result, even a null one, replaces the entry.
     */
    public static Bitmap get(String id, String hash) {
        Object obj;
        Object decoded;
        Bitmap bitmap = null;
        if (!StringsKt.isBlank(hash) && dir != null) {
            LinkedHashMap cache = memory;
            Pair cached = (Pair) cache.get(id);
            if (cached != null) {
                String cachedHash = (String) cached.getFirst();
                Bitmap cachedBitmap = (Bitmap) cached.getSecond();
                if (Intrinsics.areEqual(cachedHash, hash) && cachedBitmap != null) {
                    return cachedBitmap;
                }
            }
            File file = fileFor(id, hash);
            if (!file.exists()) {
                return null;
            }
            try {
                decoded = decodeSampled(file);
            } catch (Throwable th) {
                decoded = new Failure(th);
            }
            // A decoding exception becomes a null bitmap instead of reaching the caller.
            if (decoded instanceof Failure) {
                decoded = null;
            }
            bitmap = (Bitmap) decoded;
            obj = bitmap;
            cache.put(id, new Pair(hash, obj));
        }
        return bitmap;
    }

    /**
     * Reads only the bounds first, then picks the smallest power-of-two sample s with width/(2s)
     * and height/(2s) both under 1920. For 5000x3000, s=1 fails (2500), s=2 passes (1250, 750), so
     * it decodes at about 2500x1500; 3000x2000 keeps s=1. RGB_565 stores two bytes per pixel and
     * has no alpha.
     */
    public static Bitmap decodeSampled(File file) {
        int sampleSize;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int candidate = 1;
        // Doubles the sample size until both halved sides fall under 1920 px.
        while (true) {
            sampleSize = candidate;
            if (options.outWidth / (candidate * 2) < 1920 && options.outHeight / (sampleSize * 2) < 1920) {
                break;
            }
            candidate *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), decodeOptions);
    }

    /**
     * Starts a background download unless the file is already stored or the same key is pending,
     * and hands listener to the callback. A blank hash means there is no image, so all files and
     * the memory entry for id are dropped instead.
     */
    public static void download(String id, String hash, Function0 listener) {
        if (dir == null) {
            return;
        }
        if (StringsKt.isBlank(hash)) {
            evict(id, "");
            return;
        }
        File file = fileFor(id, hash);
        if (file.exists()) {
            return;
        }
        String key = id + "-" + hash;
        // add returns false when this id and hash is already being fetched, so the duplicate call
        // stops here.
        if (!pending.add(key)) {
            return;
        }
        // Used here in its builder form; the callback passed to enqueue is a second ImageRequest
        // in its download form.
        ImageRequest imageRequest = new ImageRequest();
        Prefs prefs = Prefs.INSTANCE;
        imageRequest.url(prefs.getServerUrl() + "/api/tv/media/" + id);
        imageRequest.addHeader("X-TV-Token", prefs.getToken());
        imageRequest.addHeader("X-TV-Version", "3.3.0");
        Request build = imageRequest.build();
        OkHttpClient httpClient = client;
        httpClient.getClass();
        httpClient.newCall(build).enqueue(new ImageRequest(id, key, file, hash, listener));
    }

    /**
     * Kotlin's UninitializedPropertyAccessException is thrown when dir is null, and the throw null
     * after it is never reached.
     */
    public static File fileFor(String id, String hash) {
        File file = dir;
        if (file != null) {
            return new File(file, id + "-" + hash);
        }
        Intrinsics.throwUninitializedPropertyAccessException("dir");
        throw null;
    }

    /** Deletes the stored files of {@code id} other than the one for {@code hash}. */
    public static void evict(String id, String hash) {
        File file = dir;
        if (file == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dir");
            throw null;
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File stored : listFiles) {
                String name = stored.getName();
                // With id "7" and hash "ab", the files "7-old" and "7-ab.part" are deleted, while
                // "7-ab" and "17-x" stay.
                if (StringsKt.startsWith(name, id.concat("-"), false) && !Intrinsics.areEqual(stored.getName(), id + "-" + hash)) {
                    stored.delete();
                }
            }
        }
        // A changed hash needs no removal here, because get redecodes once the cached hash no
        // longer matches.
        if (StringsKt.isBlank(hash)) {
            memory.remove(id);
        }
    }
}
