package util;

import android.content.Context;
import android.content.Intent;

import com.welbemex.tvclient.ui.SetupActivity;

public final class Support {
    private Support() {}

    /** Opens the setup screen from any context, a service's or a view's included. */
    public static void openSetup(Context context) {
        context.startActivity(new Intent(context, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
