/*
 * Tests the accessibility service that guards the lock screen. The checks cover which keys it
 * consumes while locked, a five-press menu sequence that opens setup, reports of foreign windows,
 * and status broadcasts on connect and unbind. The service reports through the statics lockActive,
 * lockScreenListener, setupListener and connectedService. setUp points these at local recorders
 * and tearDown clears them, because statics outlive the test.
 */
package com.welbemex.tvclient.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TvAccessibilityServiceTest {
    /**
     * setupService creates the service through its lifecycle; each test gets a new instance.
     */
    private final TvAccessibilityService svc = Robolectric.setupService(TvAccessibilityService.class);
    private final List<String> foreign = new ArrayList<>();
    private int setupCalls;

    @Before
    public void setUp() {
        TvAccessibilityService.lockActive = true;
        TvAccessibilityService.lockScreenListener = foreign::add;
        TvAccessibilityService.setupListener = () -> setupCalls++;
    }

    @After
    public void tearDown() {
        TvAccessibilityService.lockActive = false;
        TvAccessibilityService.connectedService = null;
        TvAccessibilityService.lockScreenListener = null;
        TvAccessibilityService.setupListener = null;
    }

    private boolean key(int code) {
        // Only the key-down event is sent; true means the service consumed the key.
        return svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void lockedConsumesAllButVolumeAndPowerKeys() {
        // These raw key codes pass through even while locked, while D-pad center and Home are
        // consumed; once unlocked, nothing is consumed.
        for (int code : new int[]{24, 25, 26, 164, 177, 223, 224}) assertFalse(key(code));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(key(KeyEvent.KEYCODE_HOME));
        TvAccessibilityService.lockActive = false;
        assertFalse(key(KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void fiveMenuPressesOpenSetupAndAGapRestartsCount() {
        // MENU and INFO both count. Four alternating presses are made, then lastKeyTime is pushed
        // back 3001 ms so the fifth press starts a new count at 1. Three more presses bring it to
        // 4, and INFO as the fifth opens setup once.
        for (int i = 0; i < 4; i++) key(i % 2 == 0 ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_INFO);
        svc.lastKeyTime -= 3001;
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(0, setupCalls);
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_MENU);
        assertEquals(0, setupCalls);
        key(KeyEvent.KEYCODE_INFO);
        assertEquals(1, setupCalls);
    }

    private void window(int type, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
    }

    @Test
    public void foreignWindowWhileLockedIsReported() {
        // Events from the service's own package, the TV system UI, android and the input-method
        // packages are ignored, as are clicks from other apps. Only a window-state change from
        // another app while locked is reported, and nothing is reported once unlocked.
        for (String pkg : new String[]{svc.getPackageName(), "com.android.systemui.tv", "android",
                "com.android.inputmethod.latin", "com.vendor.inputmethod"}) {
            window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg);
        }
        window(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other.app");
        window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other.app");
        TvAccessibilityService.lockActive = false;
        window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.third.app");
        assertEquals(Arrays.asList("com.other.app"), foreign);
    }

    @Test
    public void connectAndUnbindAnnounceStatus() {
        // connectedService is set on connect and cleared on unbind. Each step sends an A11Y_STATUS
        // broadcast limited to the package, carrying enabled true and then false.
        svc.onServiceConnected();
        assertSame(svc, TvAccessibilityService.connectedService);
        svc.onUnbind(new Intent());
        assertNull(TvAccessibilityService.connectedService);
        List<Boolean> enabled = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals("com.welbemex.tvclient.A11Y_STATUS", i.getAction());
            assertEquals(svc.getPackageName(), i.getPackage());
            enabled.add(i.getBooleanExtra("enabled", false));
        }
        assertEquals(Arrays.asList(true, false), enabled);
    }
}
