package com.welbemex.tvclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welbemex.tvclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingScreenTest {
    @Test
    public void unpairedLockScreenOpensPairing() {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).create().get();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());

        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, next).setup().get();
        assertNotNull(pairing.findViewById(R.id.btnPair));
        assertEquals("https://server.example", ((TextView) pairing.findViewById(R.id.pairServerInput)).getText().toString());
    }
}
