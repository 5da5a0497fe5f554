package com.welbemex.tvclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import com.welbemex.tvclient.R;
import com.welbemex.tvclient.data.Prefs;
import com.welbemex.tvclient.service.LockService;
import java.net.InetAddress;
import java.time.Duration;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PairingScreenTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<PairingActivity> controller;
    private PairingActivity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + server.getPort();
        ShadowSettings.setCanDrawOverlays(false);
        controller = buildActivity(PairingActivity.class, new Intent().putExtra("reason", "Token ditolak")).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Types server and code, clicks Daftarkan, and polls (at most 10 s) until the status leaves "connecting". */
    private String pair(String serverUrl, String code) throws Exception {
        activity.serverInput.setText(serverUrl);
        activity.codeInput.setText(code);
        activity.findViewById(R.id.btnPair).performClick();
        String connecting = activity.getString(R.string.status_pairing);
        for (int i = 0; i < 500 && connecting.equals(activity.statusText.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.statusText.getText().toString();
    }

    @Test
    public void unpairedLockScreenOpensPairing() {
        LockActivity lock = buildActivity(LockActivity.class).create().get();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());

        PairingActivity pairing = buildActivity(PairingActivity.class, next).setup().get();
        assertEquals("https://server.example", pairing.serverInput.getText().toString());
    }

    @Test
    public void pairingStoresTokenAndOpensSetup() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"data\":{\"token\":\"t1\",\"info\":{\"unit_name\":\"PS-01\",\"branch_name\":\"B\",\"store_name\":\"S\"}}}"));

        assertEquals("Terdaftar sebagai PS-01", pair(" " + url + "/", "AB12CD"));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/tv/pair HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("AB12CD", body.getString("code"));
        assertEquals(Build.MODEL, body.getString("device_name"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, body.getString("model"));
        assertEquals("3.3.0", body.getString("app_version"));
        assertTrue(body.has("mac_address"));

        Prefs prefs = Prefs.INSTANCE;
        assertEquals(url, prefs.getServerUrl());
        assertEquals("t1 PS-01 B S", prefs.getToken() + " " + prefs.getUnitName() + " "
                + prefs.getBranchName() + " " + prefs.getStoreName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, "com.welbemex.tvclient.ui.HomeAlias")));
        assertEquals(LockService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, setup.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairingErrorsShowInStatus() throws Exception {
        assertEquals(activity.getString(R.string.err_server), pair("  / ", "AB12CD"));
        assertEquals(activity.getString(R.string.err_code), pair(url, "AB12C"));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"message\":\"Kode kedaluwarsa\"}"));
        assertEquals("Kode kedaluwarsa", pair(url, "AB12CD"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        assertEquals("Server menolak (kode 500)", pair(url, "AB12CD"));
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals("Balasan server tidak valid", pair(url, "AB12CD"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"token\":\" \"}}"));
        assertEquals("Token kosong", pair(url, "AB12CD"));
        server.shutdown();
        assertTrue(pair(url, "AB12CD").startsWith("Tidak bisa menghubungi server: "));

        assertEquals("", Prefs.INSTANCE.getToken());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void reasonAndOverlayPrompt() {
        View info = activity.findViewById(R.id.infoOverlay);
        assertEquals("Token ditolak", activity.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.overlayButton.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());

        activity.overlayButton.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:com.welbemex.tvclient", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(View.GONE, activity.overlayButton.getVisibility());
        assertEquals(View.GONE, info.getVisibility());
    }
}
