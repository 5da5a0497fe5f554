/*
 * Each instance captures a LockView and an index. On invoke it returns the child found by
 * findViewById for the id mapped to that index, which lets a Kotlin Function0 stand in for a view
 * lookup.
 */
package app.tvclient.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbemex.tvclient.R;
import com.welbemex.tvclient.ui.LockView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Looks up one child view of the lock screen, selected by index. */
public final class LockViewFinder extends Lambda<Object> implements Function0<Object> {

    public final int viewIndex;

    public final LockView view;

    public LockViewFinder(final LockView view, final int viewIndex) {
        // The 0 passed to Lambda is the arity, matching Function0.
        super(0);
        this.viewIndex = viewIndex;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (viewIndex) {
            // These casts throw ClassCastException if the layout declares a different widget type
            // for the id.
            case 0: return (ImageView) view.findViewById(R.id.lock_message);
            // Indexes 1, 4 and 12 return the view uncast.
            case 1: return view.findViewById(R.id.lock_motd);
            case 2: return (TextView) view.findViewById(R.id.lock_schedule);
            case 3: return (TextView) view.findViewById(R.id.lock_countdown);
            case 4: return view.findViewById(R.id.store_banner);
            case 5: return (TextView) view.findViewById(R.id.unit_name);
            case 6: return (TextView) view.findViewById(R.id.store_title);
            case 7: return (TextView) view.findViewById(R.id.store_subtitle);
            case 8: return (LinearLayout) view.findViewById(R.id.ad_card);
            case 9: return (TextView) view.findViewById(R.id.ad_text);
            case 10: return (LinearLayout) view.findViewById(R.id.ad_image_card);
            case 11: return (TextView) view.findViewById(R.id.ad_image_caption);
            case 12: return view.findViewById(R.id.ad_web);
            case 13: return (TextView) view.findViewById(R.id.ad_video);
            case 14: return (TextView) view.findViewById(R.id.ad_video_status);
            // Index 15 and any other value, negatives included, resolve to ad_status.
            default: return (TextView) view.findViewById(R.id.ad_status);
        }
    }
}
