package com.welbemex.tvclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Swallows every key except volume up/down, mute and power, which go on to the normal handling.
 */
public final class KeyEaterView extends FrameLayout {

    public KeyEaterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(false);
    }

    /**
     * Returning true consumes the event, so neither the children nor the activity see it. Only
     * volume up, volume down, power and mute go through FrameLayout's normal dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.dispatchKeyEvent(event);
            default:
                return true;
        }
    }

    /**
     * Uses the same allow-list as dispatchKeyEvent, so a key that reaches onKeyDown directly is
     * consumed the same way.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.onKeyDown(keyCode, event);
            default:
                return true;
        }
    }
}
