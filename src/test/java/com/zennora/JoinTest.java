package com.zennora;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The new phone's WifiController handing the system's Wi-Fi broadcasts to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    private final Peer newPhone = new Peer();
    private Context app;

    @Before
    public void setUp() throws Exception {
        Peer.reset();
        app = RuntimeEnvironment.getApplication();
        WifiController.listeners.add(newPhone);
    }

    @After
    public void tearDown() throws Exception {
        Peer.reset();
    }

    @Test
    public void startHandsWifiBroadcastsToTheListeners() {
        WifiController.getInstance(app).start();

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("scanResults", "wifiState"), Arrays.asList(newPhone.heard.toArray()));
    }
}
