package com.zennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennora.net.ConnectManager;
import com.zennora.net.DeviceInfo;
import com.zennora.net.ConnectListenThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The old phone's side of the handshake on port 7335, with the test as the new phone.
 */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {
    private final Peer host = new Peer();
    private Socket newPhone;

    @Before
    public void setUp() throws Exception {
        Peer.reset();
        WifiController.listeners.add(host);
        ConnectManager.getInstance(RuntimeEnvironment.getApplication()).restart();
        newPhone = new Socket();
        newPhone.connect(new InetSocketAddress("127.0.0.1", ConnectListenThread.PORT), 5000);
        // a phone sends its DeviceInfo a moment after it has connected
        Thread.sleep(300);
        OutputStream out = newPhone.getOutputStream();
        out.write("{\"d\":false,\"a\":16777343,\"b\":\"New\",\"c\":\"\"}".getBytes("UTF-8"));
        out.flush();
        assertEquals("sessionChanged", host.next());
    }

    @After
    public void tearDown() throws Exception {
        newPhone.close();
        Peer.reset();
    }

    @Test
    public void acceptRepliesYesToTheRequestingPhone() throws Exception {
        DeviceInfo request = SessionRegistry.sessions.values().iterator().next();
        assertEquals("New", request.getName());
        assertEquals("127.0.0.1", WifiController.intToIp(request.getIp()));

        ConnectManager.getInstance(null).sendDeviceInfo(true);

        assertTrue(Peer.read(newPhone).contains("\"d\":true"));
        assertEquals("accepted=true", host.next());
    }

    @Test
    public void declineRepliesNoAndForgetsThePhone() throws Exception {
        ConnectManager.getInstance(null).sendDeviceInfo(false);

        assertTrue(Peer.read(newPhone).contains("\"d\":false"));
        assertEquals("accepted=false", host.next());
        assertTrue(SessionRegistry.sessions.isEmpty());
    }
}
