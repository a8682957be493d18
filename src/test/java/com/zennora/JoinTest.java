package com.zennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zennora.net.ConnectListenThread;
import com.zennora.net.DeviceUtils;
import com.zennora.net.WifiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The new phone's Wi-Fi join and handshake, with the test as the old phone on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    private final Peer newPhone = new Peer();
    private Context app;
    private WifiManager wifiManager;
    private ServerSocket oldPhone;

    @Before
    public void setUp() throws Exception {
        Peer.reset();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("mytestap-Old", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = DeviceUtils.ipToInt("127.0.0.1");
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        WifiController.listeners.add(newPhone);
        oldPhone = new ServerSocket();
        oldPhone.setReuseAddress(true);
        oldPhone.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), ConnectListenThread.PORT));
    }

    @After
    public void tearDown() throws Exception {
        oldPhone.close();
        Peer.reset();
    }

    private Socket joinAndSendRequest() throws Exception {
        WifiController.getInstance(app).getScanResults();
        WifiConnector.getInstance(app).connect("mytestap-Old", null);
        assertEquals("connected=true", newPhone.next());
        WifiClient.getInstance(app).start2();
        Socket socket = oldPhone.accept();
        assertTrue(Peer.read(socket).contains("\"b\":\"robolectric\""));
        return socket;
    }

    @Test
    public void joinsTheOpenHotspotAndIsAccepted() throws Exception {
        Socket socket = joinAndSendRequest();
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"mytestap-Old\"", joined.SSID);
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(joined.networkId));

        socket.getOutputStream().write("{\"d\":true,\"a\":0,\"b\":\"Old\",\"c\":\"\"}".getBytes("UTF-8"));

        assertEquals("accepted=true", newPhone.next());
        for (int i = 0; i < 500 && DeviceUtils.getPeerInfo() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("Old", DeviceUtils.getPeerInfo().getName());
        socket.close();
    }

    @Test
    public void declinedJoinEndsTheSession() throws Exception {
        Socket socket = joinAndSendRequest();

        socket.getOutputStream().write("{\"d\":false,\"a\":0,\"b\":\"Old\",\"c\":\"\"}".getBytes("UTF-8"));

        assertEquals("accepted=false", newPhone.next());
        assertEquals("sessionChanged", newPhone.next());
        socket.close();
    }

    @Test
    public void aHotspotWithAPasswordIsJoinedWithWpa() {
        WifiConnector.getInstance(app).connect("AndroidShare_1234", "secret12");

        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"secret12\"", joined.preSharedKey);
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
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
