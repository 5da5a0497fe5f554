/*
 * Keeps the client's settings in one private SharedPreferences file behind a singleton. init
 * stores the handle in a static field, and every getter and setter reads or writes one key through
 * it, so init must run before any of them or the call throws UninitializedPropertyAccessException.
 * A server address passes through normalizeUrl on its way in, and wsUrl builds the socket address
 * from that stored value plus the token. isPaired and clearPairing make up the pairing state: a
 * unit counts as paired only while both server URL and token are non-blank.
 */
package com.welbemex.tvclient.data;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import java.util.regex.Pattern;

public final class Prefs {
    public static final Prefs INSTANCE;
    public static final String DEFAULT_SERVER = "https://tvserver.example";
    /**
     * Name of the preferences file; changing it would leave settings already saved under the old
     * name unread.
     */
    private static final String FILE = "jgr_tv_client";
    /**
     * Shared by all callers and set only by init; while it is null each accessor throws an
     * exception naming sp.
     */
    private static SharedPreferences sp;

    static {
        INSTANCE = new Prefs();
    }

    private Prefs() {}

    /**
     * Trims, strips trailing slashes, and adds a scheme only when none is present. Input that is
     * blank or only slashes gives an empty string, which isPaired treats as not paired.
     */
    public final String normalizeUrl(String raw) {
        String url = StringsKt.trim((CharSequence) raw).toString();
        /* buang '/' di akhir */
        int end = url.length();
        // Removes any number of trailing slashes, so host// becomes host.
        while (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        url = url.substring(0, end);
        if (url.length() == 0) {
            return "";
        }
        if (!StringsKt.startsWith(url, "http://", false) && !StringsKt.startsWith(url, "https://", false)) {
            String hostPart = StringsKt.substringBefore(url, '/', url);
            String host = StringsKt.substringBefore(hostPart, ':', hostPart);
            Pattern pattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            boolean isLocal = pattern.matcher(host).matches()
                    || StringsKt.contains(url, ':', false)
                    || host.equals("localhost")
                    || !StringsKt.contains(host, '.', false);
            url = (isLocal ? "http://" : "https://") + url;
        }
        return url;
    }

    public final String wsUrl() {
        String base = getServerUrl();
        String scheme = StringsKt.startsWith(base, "https://", false) ? "wss://" : "ws://";
        String stripped = StringsKt.removePrefix(StringsKt.removePrefix(base, "http://"), "https://");
        return scheme + stripped + "/ws/tv?token=" + getToken() + "&version=3.3.0";
    }

    /**
     * Removes the token, unit name, cached last info and the three watermark keys in one edit. The
     * server URL, MAC, branch, store and the boolean flags stay, so isPaired turns false while a
     * later setToken pairs again against the same server.
     */
    public final void clearPairing() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().remove("token").remove("unit_name").remove("last_info").remove("wm_text").remove("wm_corner").remove("wm_alpha").apply();
    }

    /**
     * Defaults to true when the key was never written.
     */
    public final boolean getAutoStandby() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        return sharedPreferences.getBoolean("auto_standby", true);
    }

    public final String getBranchName() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // The string getters return an empty string instead of null, so callers can test emptiness
        // without null checks.
        String branchName = sharedPreferences.getString("branch_name", "");
        return branchName == null ? "" : branchName;
    }

    public final String getLastInfoJson() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Cleared by clearPairing, unlike the branch and store names.
        String lastInfo = sharedPreferences.getString("last_info", "");
        return lastInfo == null ? "" : lastInfo;
    }

    public final boolean getLockWhenOffline() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Also defaults to true when never written.
        return sharedPreferences.getBoolean("lock_offline", true);
    }

    public final String getMacAddress() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String mac = sharedPreferences.getString("mac", "");
        return mac == null ? "" : mac;
    }

    public final String getServerUrl() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String serverUrl = sharedPreferences.getString("server_url", "");
        return serverUrl == null ? "" : serverUrl;
    }

    public final boolean getSetupSeen() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Defaults to false, so a fresh install reports setup as not seen.
        return sharedPreferences.getBoolean("setup_seen", false);
    }

    public final String getStoreName() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String storeName = sharedPreferences.getString("store_name", "");
        return storeName == null ? "" : storeName;
    }

    public final String getToken() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String token = sharedPreferences.getString("token", "");
        return token == null ? "" : token;
    }

    public final String getUnitName() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String unitName = sharedPreferences.getString("unit_name", "");
        return unitName == null ? "" : unitName;
    }

    public final int getWatermarkAlpha() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Defaults to 35 when never written; setWatermarkAlpha stores any int without clamping.
        return sharedPreferences.getInt("wm_alpha", 35);
    }

    public final String getWatermarkCorner() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Defaults to the literal br, which is also used if the stored value comes back null.
        String watermarkCorner = sharedPreferences.getString("wm_corner", "br");
        return watermarkCorner == null ? "br" : watermarkCorner;
    }

    public final String getWatermarkText() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        String watermarkText = sharedPreferences.getString("wm_text", "");
        return watermarkText == null ? "" : watermarkText;
    }

    /**
     * Uses the application context so the static field never holds an Activity, and mode 0
     * (MODE_PRIVATE) so the file stays private to the app. Android returns the same
     * SharedPreferences object for the same file name, so repeated calls just reassign an
     * equivalent handle. This is why App and each receiver can call it before reading.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(FILE, 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        sp = sharedPreferences;
    }

    public final boolean isPaired() {
        // XOR with true negates each isBlank, so the result is true only when both server URL and
        // token contain non-whitespace text.
        return (StringsKt.isBlank(getServerUrl()) ^ true) && (StringsKt.isBlank(getToken()) ^ true);
    }

    public final void setAutoStandby(boolean on) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the call already sees the new value.
        sharedPreferences.edit().putBoolean("auto_standby", on).apply();
    }

    public final void setBranchName(String value) {
        // Throws on a null argument from Java callers, naming the parameter v, before anything is
        // written.
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("branch_name", value).apply();
    }

    public final void setLastInfoJson(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("last_info", value).apply();
    }

    public final void setLockWhenOffline(boolean on) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putBoolean("lock_offline", on).apply();
    }

    public final void setMacAddress(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("mac", value).apply();
    }

    public final void setServerUrl(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("server_url", normalizeUrl(value)).apply();
    }

    public final void setSetupSeen(boolean on) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putBoolean("setup_seen", on).apply();
    }

    public final void setStoreName(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("store_name", value).apply();
    }

    public final void setToken(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // A token alone does not pair the unit; isPaired also needs a non-blank server URL.
        sharedPreferences.edit().putString("token", value).apply();
    }

    public final void setUnitName(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("unit_name", value).apply();
    }

    public final void setWatermarkAlpha(int value) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putInt("wm_alpha", value).apply();
    }

    public final void setWatermarkCorner(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        // Stored exactly as given; getWatermarkCorner falls back to br only when nothing is
        // stored.
        sharedPreferences.edit().putString("wm_corner", value).apply();
    }

    public final void setWatermarkText(String value) {
        Intrinsics.checkNotNullParameter(value, "v");
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putString("wm_text", value).apply();
    }
}
