/*
 * Robolectric tests of DeviceInfo and its helpers. They cover the device-info JSON, with its
 * volume percentage, mute and SSID handling, and the ordering of network interfaces. They also
 * cover the accessibility check from settings or a connected service, the home-launcher alias
 * toggle, and the screen-power fallback. setUp marks root as already probed and absent. tearDown
 * resets the static service and the root flag so tests stay independent.
 */
package app.tv.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.media.AudioManager;
import android.net.wifi.*;
import android.provider.Settings;
import com.welbemex.tvclient.system.TvAccessibilityService;
import java.net.NetworkInterface;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceInfo.rootChecked = true; // no root here: skip the su probe
        DeviceInfo.rootAvailable = false;
    }

    @After
    public void tearDown() {
        // Static state would otherwise leak into later tests.
        TvAccessibilityService.connectedService = null;
        DeviceInfo.rootChecked = false;
    }

    private void setSsid(String ssid) {
        // ShadowWifiInfo allows setting the SSID the WifiManager shadow will report.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void buildDeviceInfoReportsEveryKey() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setStreamMaxVolume(15);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Muting on top of a set volume checks that muted and volume are reported separately.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        setSsid("\"Cafe\"");
        JSONObject info = DeviceInfo.buildDeviceInfo(app);
        for (String key : ("manufacturer model device product android_version sdk_int app_version tv_brand"
                + " brand_supported is_tv ip_address mac_address ssid signal_level link_speed accessibility"
                + " can_write_settings volume muted brightness").split(" ")) {
            assertTrue(key, info.has(key));
        }
        assertEquals("3.3.0", info.getString("app_version"));
        assertEquals("Cafe", info.getString("ssid"));
        // 7 of 15 is 46.67 percent, reported as 46, so the value is truncated rather than rounded.
        assertEquals(46, info.getInt("volume"));
        assertTrue(info.getBoolean("muted"));
        // Either empty or six lower-case hex pairs joined by colons, since the host may expose no
        // hardware address.
        assertTrue(info.getString("mac_address").matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        setSsid("<unknown ssid>");
        // Quotes are stripped and the "<unknown ssid>" placeholder becomes "".
        assertEquals("", DeviceInfo.getWifiSsid(app));
    }

    @Test
    public void interfacesInPriorityListComeFirst() throws Exception {
        // Uses the host's real interfaces. Expected: last then first, then the rest in their
        // original order.
        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
        NetworkInterface first = all.get(0), last = all.get(all.size() - 1);
        List<NetworkInterface> expected = new ArrayList<>(all);
        expected.remove(first);
        expected.remove(last);
        expected.add(0, last); // listed names lead in list order, the rest keep theirs
        // With a single interface, first and last are the same object, so it is added only once.
        if (first != last) expected.add(1, first);
        // Collections.sort is stable, so unlisted interfaces keep their relative order.
        Collections.sort(all, new InterfacePriorityComparator(Arrays.asList(last.getName(), first.getName())));
        assertEquals(expected, all);
    }

    @Test
    public void accessibilityEnabledByConnectionOrSetting() {
        ComponentName c = new ComponentName(app, TvAccessibilityService.class);
        // Blank, the short name after another colon-separated entry, the full name alone, and an
        // unrelated entry. Expected: false, true, true, false.
        String[] settings = {" ", "a/.B:" + c.flattenToShortString(), c.flattenToString(), "a/.B"};
        boolean[] expected = {false, true, true, false};
        for (int i = 0; i < settings.length; i++) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, settings[i]);
            assertEquals(settings[i], expected[i], DeviceInfo.isAccessibilityEnabled(app));
        }
        // A connected service counts even though the last setting lists only the unrelated entry.
        TvAccessibilityService.connectedService = Robolectric.setupService(TvAccessibilityService.class);
        assertTrue(DeviceInfo.isAccessibilityEnabled(app));
    }

    @Test
    public void homeLauncherAliasFollowsFlag() {
        ComponentName alias = new ComponentName(app, "com.welbemex.tvclient.ui.HomeAlias");
        DeviceInfo.setHomeLauncher(app, true);
        assertEquals(1, app.getPackageManager().getComponentEnabledSetting(alias)); // ENABLED
        DeviceInfo.setHomeLauncher(app, false);
        assertEquals(2, app.getPackageManager().getComponentEnabledSetting(alias)); // DISABLED
    }

    @Test
    public void screenPowerFallsBackToScreenOnly() {
        // Here both directions end at SCREEN_ONLY. Turning on leaves a held wake lock behind.
        ScreenOffResult on = DeviceInfo.setScreenPower(app, true);
        assertTrue(on.on && on.method == ScreenOffMethod.SCREEN_ONLY);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ScreenOffResult off = DeviceInfo.setScreenPower(app, false); // no device admin
        assertTrue(!off.on && off.method == ScreenOffMethod.SCREEN_ONLY);
    }
}
