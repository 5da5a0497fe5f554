/*
 * Tests the data layer's pure helpers. These cover clock, duration and rupiah formatting,
 * price-row subtitles, parsing LockInfo and LockState from JSON, and the URL normalisation and
 * pairing fields of the Prefs singleton. The remaining-time checks rely on Robolectric's
 * controllable system clock, so a countdown can be moved forward by exact amounts.
 */
package com.welbemex.tvclient.data;

import static org.junit.Assert.*;

import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * The singleton itself, not a copy; pairingAndWsUrl writes to it.
     */
    private final Prefs prefs = Prefs.INSTANCE;

    @Test
    public void formatters() {
        // 3725 s is 1 h 2 min 5 s. 90000 s shows as 25:00:00, so hours do not wrap at 24.
        assertEquals("01:02:05", ModelsKt.toClock(3725));
        assertEquals("25:00:00", ModelsKt.toClock(90000));
        // Thousands are grouped with dots, as in 1234567 → 1.234.567; below 1000 there is no
        // separator.
        assertEquals("Rp 1.234.567", ModelsKt.toRupiah(1234567));
        assertEquals("Rp 999", ModelsKt.toRupiah(999));
        // 3900 s = 65 min → 1j 05m, with the minutes zero-padded. 59 s has no whole minute, so it
        // gives 0m.
        assertEquals("1j 05m", ModelsKt.toShortDuration(3900));
        assertEquals("0m", ModelsKt.toShortDuration(59));
    }

    @Test
    public void priceRowSubtitle() {
        // An open_time mode wins over the duration. Otherwise whole hours show as hours (120 → 2
        // jam), other minute counts show as minutes (90 → 90 menit), and 0 gives an empty
        // subtitle.
        assertEquals("per jam", new PriceRow("a", 1, 120, "open_time").subtitle());
        assertEquals("2 jam", new PriceRow("a", 1, 120, "").subtitle());
        assertEquals("90 menit", new PriceRow("a", 1, 90, "").subtitle());
        assertEquals("", new PriceRow("a", 1, 0, "").subtitle());
    }

    @Test
    public void lockInfoFromJson() throws Exception {
        // An empty object parses to the defaults, compared with LockInfo equality.
        assertEquals(new LockInfo(), LockInfo.Companion.fromJson(new JSONObject()));
        // welcome_seconds is bounded: 1 comes back as 3 and, below, 60 comes back as 30.
        assertEquals(3, LockInfo.Companion.fromJson(new JSONObject("{welcome_seconds:1}")).getWelcomeSeconds());
        LockInfo info = LockInfo.Companion.fromJson(new JSONObject("{welcome_seconds:60,"
                + "prices:[{name:'Reguler',price:5000,duration_minutes:60}],promos:[{name:'Bebas',mode:'open_time'}]}"));
        assertEquals(30, info.getWelcomeSeconds());
        assertEquals(new PriceRow("Reguler", 5000, 60, ""), info.getPrices().get(0));
        // A promo with no price or duration gets 0 for both.
        assertEquals(new PriceRow("Bebas", 0, 0, "open_time"), info.getPromos().get(0));
    }

    private static LockState state(String json) throws Exception {
        return LockState.Companion.fromJson(new JSONObject(json));
    }

    @Test
    public void lockStateFromJson() throws Exception {
        // With no status given, the state is locked and available.
        LockState idle = state("{remaining_seconds:300}");
        assertTrue(idle.getLocked());
        assertEquals("available", idle.getStatus());
        assertEquals("TERSEDIA", idle.headline());
        LockState active = state("{status:'active',remaining_seconds:300}");
        // Advances Robolectric's clock by 2.5 s. The active countdown of 300 then shows 298, while
        // the available state reports 0 whatever its remaining_seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        assertEquals(298, active.remainingNow());
        assertEquals(0, idle.remainingNow());
        // Past the end, the count stays at 0 rather than going negative.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(400));
        assertEquals(0, active.remainingNow());
        assertEquals("MAINTENANCE", state("{status:'maintenance'}").headline());
        assertEquals("WAKTU HABIS", state("{status:'timeout'}").headline());
        assertEquals("DISEWA KELUAR", state("{status:'rented'}").headline());
    }

    @Test
    public void normalizeUrl() {
        // Spaces and trailing slashes are trimmed. A dotted host name gets https, while an IP with
        // a port, localhost and a bare name get http. Input made only of slashes gives an empty
        // string.
        assertEquals("https://tv.example.com", prefs.normalizeUrl(" tv.example.com// "));
        assertEquals("http://192.168.1.5:8000", prefs.normalizeUrl("192.168.1.5:8000"));
        assertEquals("http://localhost", prefs.normalizeUrl("localhost"));
        assertEquals("http://tvserver", prefs.normalizeUrl("tvserver/"));
        assertEquals("http://x", prefs.normalizeUrl("http://x/"));
        assertEquals("", prefs.normalizeUrl("///"));
    }

    @Test
    public void pairingAndWsUrl() {
        prefs.setToken("t1");
        // A token alone does not make the device paired; the server URL is needed too.
        assertFalse(prefs.isPaired());
        prefs.setServerUrl("tv.example.com");
        assertTrue(prefs.isPaired());
        // The scheme follows the stored URL (https → wss, http → ws), with the token and app
        // version in the query.
        assertEquals("wss://tv.example.com/ws/tv?token=t1&version=3.3.0", prefs.wsUrl());
        prefs.setServerUrl("http://10.0.0.2:8000");
        assertEquals("ws://10.0.0.2:8000/ws/tv?token=t1&version=3.3.0", prefs.wsUrl());
        prefs.setBranchName("b");
        prefs.setStoreName("s");
        prefs.setMacAddress("m");
        prefs.setUnitName("u");
        prefs.setLastInfoJson("{}");
        // clearPairing drops the token (so isPaired turns false), the unit name and the last info
        // JSON. It keeps the server URL, branch, store and MAC address; the two emptied values
        // show as the trailing ||.
        prefs.clearPairing();
        assertFalse(prefs.isPaired());
        assertEquals("http://10.0.0.2:8000|b|s|m||", String.join("|", prefs.getServerUrl(), prefs.getBranchName(),
                prefs.getStoreName(), prefs.getMacAddress(), prefs.getUnitName(), prefs.getLastInfoJson()));
    }
}
