/*
 * Classifies the device into a TvBrand by substring matches on the manufacturer and brand strings.
 * The result is cached in a Kotlin lazy on first use. isTvDevice separately checks the UI mode and
 * the leanback feature.
 */
package app.tv.device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;

/** Which TV this is, from Build's manufacturer and brand, worked out once. */
public final class TvDetector {
    public static final Lazy<TvBrand> brand = LazyKt.lazy(() -> detect(Build.MANUFACTURER, Build.BRAND));

    private TvDetector() {}

    static TvBrand detect(String manufacturer, String brandName) {
        // Joining both strings lets a match in either count. The root locale keeps lower-casing
        // independent of the device language. Example: "Skyworth" + "Coocaa" gives "skyworth
        // coocaa", which is COOCAA.
        String both = (manufacturer + " " + brandName).toLowerCase(Locale.ROOT);
        // Tried in this order, so a string naming two brands gets the first one checked.
        if (both.contains("tcl")) return TvBrand.TCL;
        if (both.contains("coocaa")) return TvBrand.COOCAA;
        if (both.contains("changhong")) return TvBrand.CHANGHONG;
        return TvBrand.GENERIC;
    }

    public static String brandName() {
        return brand.getValue().label;
    }

    public static boolean isTvDevice(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either test is enough. A null UiModeManager still leaves the leanback check.
        return (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
