/*
 * Tests the broadcast receivers that bring LockService back after a boot, a restart broadcast or a
 * network change. Each receiver's effect is read either from the shadow AlarmManager, where
 * WatchdogScheduler leaves its alarm, or from the shadow application's list of started services.
 * `send` delivers a broadcast limited to this package and idles the main looper so the receivers
 * run before the checks.
 */
package com.welbemex.tvclient.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.SystemClock;
import app.tv.device.*;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.service.LockService;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        // `attempts` is static and sets the backoff, so resetting it keeps the first delay at 1000
        // ms.
        WatchdogScheduler.attempts = 0;
        shadowOf(app).clearStartedServices();
    }

    private void pair() {
        // Pairing needs both a server URL and a token.
        Prefs.INSTANCE.setServerUrl("http://127.0.0.1:1");
        Prefs.INSTANCE.setToken("tok");
    }

    private void send(String action) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private long nextDelay() {
        // peek leaves the alarm in place, so later reads still see it.
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void bootSchedulesStartOnlyWhenPaired() {
        // Unpaired, a boot schedules nothing; once paired, the first attempt waits 1000 ms.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        pair();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1000, nextDelay());
    }

    @Test
    public void restartBroadcastSchedulesEvenUnpaired() {
        // The restart broadcast is limited to this package. Its receiver runs only once the looper
        // is idled, and it schedules the alarm even though nothing is paired.
        DeviceInfo.sendRestartBroadcast(app);
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void networkBackRefreshesLockServiceOnlyWhenOnline() {
        pair();
        // Starting at 4 shows that regaining the network resets the backoff count to 0.
        WatchdogScheduler.attempts = 4;
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, the connectivity broadcast changes nothing and starts no
        // service.
        cm.setActiveNetworkInfo(null);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(4, WatchdogScheduler.attempts);
        assertNull(shadowOf(app).peekNextStartedService());
        // Once a connected network appears, attempts is reset, LockService is started directly
        // with REFRESH, and no alarm is left scheduled.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1,
                0, true, NetworkInfo.State.CONNECTED));
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(0, WatchdogScheduler.attempts);
        boolean refreshed = false;
        // Every recorded start is scanned rather than only the first.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            refreshed |= "com.welbemex.tvclient.REFRESH".equals(i.getAction())
                    && LockService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(refreshed);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
