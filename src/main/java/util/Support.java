package util;

import android.content.Context;
import android.content.Intent;

import core.BrandHolder;

import com.welbemex.tvclient.ui.SetupActivity;

import kotlin.jvm.functions.Function0;

public final class Support {
    private Support() {}

    /** The finder runs on the first get() only. */
    public static BrandHolder lazy(Function0<?> finder) {
        return new BrandHolder(finder);
    }

    /** Opens the setup screen from any context, a service's or a view's included. */
    public static void openSetup(Context context) {
        context.startActivity(new Intent(context, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
