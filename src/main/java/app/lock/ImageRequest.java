/*
 * Implements OkHttp's Callback and also acts as a small request builder, with one set of fields
 * reused by each form. The no-argument form collects a URL, headers, a method and tags, and build
 * turns them into a Request. The download form is enqueued as the callback. onResponse streams a
 * 2xx body to a temporary file, renames it to the target and posts an ImageDownloadTask to the
 * main-thread handler. onFailure posts a TaskRunnable that clears the pending key, then logs. The
 * font form only keeps its values for toString.
 */
package app.lock;

import android.util.Base64;
import android.util.Log;

import okhttp3.Call;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

import okhttp3.Callback;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.internal.http.HttpMethod;

import kotlin.Result.Failure;

import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields are shared by three forms, chosen by {@code kind}:
 * 0 is the image download callback, 1 the request builder and 2 a font request.
 */
public final class ImageRequest implements Callback {
    public final int kind;
    /**
     * Meaning by form. Builder: tags map Class keys to tag objects, headers is a Headers.Builder,
     * requestUrl an HttpUrl, body a RequestBody. Download: method holds the media id, requestUrl
     * the pending key, headers the hash, body the target file and tags the listener. Font:
     * authority, package, query and certificate lists, with tags holding a joined identifier.
     */
    public Object tags;
    public String method;
    public Object headers;
    public Object requestUrl;
    public Object body;

    /**
     * Defaults to GET with no headers or tags. requestUrl stays null until url is called, and
     * build throws until then.
     */
    public ImageRequest() {
        kind = 1;
        tags = new LinkedHashMap<>();
        method = "GET";
        headers = new Headers.Builder();
    }

    /**
     * Builds from a snapshot of the current URL, headers, method, body and tags.
     */
    public Request build() {
        HttpUrl url = (HttpUrl) this.requestUrl;
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String requestMethod = this.method;
        Headers headerList = ((Headers.Builder) headers).build();
        RequestBody requestBody = (RequestBody) this.body;
        Map requestTags = (LinkedHashMap) this.tags;
        Map tagsCopy;
        // An empty tag map shares MapsKt.emptyMap(); otherwise the tags are copied, so later
        // changes to this builder leave the built request unchanged.
        if (requestTags.isEmpty()) {
            tagsCopy = MapsKt.emptyMap();
        } else {
            tagsCopy = Collections.unmodifiableMap(new LinkedHashMap<>(requestTags));
        }
        // Request.Builder.method checks the method and body pairing again, as setMethod does.
        Request.Builder request = new Request.Builder().url(url).headers(headerList).method(requestMethod, requestBody);
        for (Object entry : tagsCopy.entrySet()) {
            // Each tag key is cast to Class, so tags must be keyed by the tag's type.
            request.tag((Class) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
        return request.build();
    }

    /**
     * Any earlier values for the name are removed first, so each call leaves exactly one value.
     */
    public void addHeader(String name, String value) {
        Headers.Builder builder = (Headers.Builder) this.headers;
        builder.getClass();
        // Called only for OkHttp's checks on the name and value; its result is discarded.
        Headers.of(name, value);
        builder.removeAll(name);
        builder.add(name, value);
    }

    /**
     * Runs on OkHttp's worker thread and reads the fields in their download meaning. The response
     * is closed on every path.
     */
    @Override
    public void onResponse(Call call, Response response) {
        try {
            File target = (File) this.body;
            String mediaId = this.method;
            String hash = (String) this.headers;
            Function0 listener = (Function0) this.tags;
            try {
                boolean saved = false;
                int code = response.code();
                // A status outside 200 to 299 writes nothing and reports saved as false.
                boolean success = 200 <= code && code < 300;
                String key = (String) this.requestUrl;
                if (success) {
                    Object result;
                    try {
                        File dir = ImageCache.dir;
                        if (dir == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("dir");
                            throw null;
                        }
                        // Written to a ".part" file first and renamed once complete.
                        File part = new File(dir, key + ".part");
                        ResponseBody content = response.body();
                        if (content == null) {
                            result = false;
                        } else {
                            InputStream input = content.source().inputStream();
                            try {
                                OutputStream output = new FileOutputStream(part);
                                try {
                                    // Copies the body in 8 KB chunks until read returns -1.
                                    byte[] buffer = new byte[8192];
                                    while (true) {
                                        int read = input.read(buffer);
                                        if (read < 0) {
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                } catch (Throwable th) {
                                    // closeFinally closes the stream and attaches any close error
                                    // to th before it is rethrown.
                                    CloseableKt.closeFinally(output, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(output, null);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(input, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(input, null);
                            // saved ends up true only when the rename succeeds; any I/O exception
                            // above becomes a Failure and counts as false.
                            result = part.renameTo(target);
                        }
                    } catch (Throwable th) {
                        result = new Failure(th);
                    }
                    if ((Boolean) (result instanceof Failure ? Boolean.FALSE : result)) {
                        saved = true;
                    }
                }
                // The main-thread task receives the key, the saved flag, the id, the hash, the
                // listener and the response.
                ImageCache.handler.post(new ImageDownloadTask(key, saved, mediaId, hash, listener, response));
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(response, th);
                }
            }
            CloseableKt.closeFinally(response, null);
        } catch (Throwable undeclared) {
            // Generic erasure lets a checked Throwable pass through unchanged without being
            // declared.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Clearing the pending key on the main thread lets a later download call retry the same id and
     * hash.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ImageCache.handler.post(new TaskRunnable(0, (String) requestUrl));
        Log.w("JgrTvClient", "gambar " + method + " gagal diunduh: " + e.getMessage());
    }

    /**
     * An empty method is rejected. POST, PUT, PATCH, PROPPATCH and REPORT need a body, and a body
     * is refused for a method OkHttp says permits none, such as GET or HEAD.
     */
    public void setMethod(String method, RequestBody body) {
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body == null) {
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")
                    || method.equals("PROPPATCH") || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
        } else if (!HttpMethod.permitsRequestBody(method)) {
            throw new IllegalArgumentException("method " + method + " must not have a request body.");
        }
        this.method = method;
        this.body = body;
    }

    public void url(String url) {
        String rest;
        String scheme;
        // WebSocket schemes are requested over plain HTTP(S).
        if (StringsKt.startsWith(url, "ws:", true)) {
            rest = url.substring(3);
            scheme = "http:";
            url = scheme.concat(rest);
        } else if (StringsKt.startsWith(url, "wss:", true)) {
            rest = url.substring(4);
            scheme = "https:";
            url = scheme.concat(rest);
        }
        requestUrl = HttpUrl.get(url);
    }

    /**
     * Only the font form gets a custom text, with each certificate in each list shown
     * Base64-encoded; the other forms fall back to Object.toString.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 2:
                StringBuilder builder = new StringBuilder();
                builder.append("FontRequest {mProviderAuthority: " + method + ", mProviderPackage: " + (String) requestUrl
                        + ", mQuery: " + (String) headers + ", mCertificates:");
                int i = 0;
                while (true) {
                    List certificates = (List) this.body;
                    if (i >= certificates.size()) {
                        return builder.append("}mCertificatesArray: 0").toString();
                    }
                    builder.append(" [");
                    List list = (List) certificates.get(i);
                    for (int j = 0; j < list.size(); j++) {
                        builder.append(" \"");
                        builder.append(Base64.encodeToString((byte[]) list.get(j), 0));
                        builder.append("\"");
                    }
                    builder.append(" ]");
                    i++;
                }
            default:
                return super.toString();
        }
    }

    /**
     * The download-form callback; each argument goes into the field that onResponse and onFailure
     * read back.
     */
    public ImageRequest(String mediaId, String key, File target, String hash, Function0 listener) {
        kind = 0;
        this.method = mediaId;
        this.requestUrl = key;
        this.body = target;
        this.headers = hash;
        this.tags = listener;
    }

    /**
     * The getClass calls reject a null authority, package or certificate list with a
     * NullPointerException, while query may be null. tags becomes "authority-package-query", so
     * "a", "b", "c" gives "a-b-c".
     */
    public ImageRequest(String authority, String packageName, String query, List certificates) {
        kind = 2;
        authority.getClass();
        this.method = authority;
        packageName.getClass();
        this.requestUrl = packageName;
        this.headers = query;
        certificates.getClass();
        this.body = certificates;
        tags = new StringBuilder(authority).append("-").append(packageName).append("-").append(query).toString();
    }

    /**
     * Sets only kind; every other field stays null.
     */
    public ImageRequest(boolean flag) {
        kind = 1;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
