package com.zennora;

import com.zennora.net.ConnectListenThread;
import com.zennora.net.ConnectManager;
import com.zennora.net.DeviceUtils;
import com.zennora.net.WifiClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test side of the exchange: records what the app's WifiListener callbacks hear, reads what the
 * other phone gets on a socket, and drops the app's shared instances between tests.
 */
public class Peer implements WifiListener {
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    public String next() throws InterruptedException {
        return heard.poll(15, TimeUnit.SECONDS);
    }

    public void onWifiEnabled() { heard.add("wifiEnabled"); }
    public void onWifiDisconnected() { heard.add("sessionChanged"); }
    public void onWifiStateChanged() { heard.add("wifiState"); }
    public void onNetworkStateChanged() { heard.add("networkState"); }
    public void onNetworkAvailable(boolean accepted) { heard.add("accepted=" + accepted); }
    public void onScanResultsAvailable() { heard.add("scanResults"); }
    public void onConnectResult(boolean success) { heard.add("connected=" + success); }
    public void onConnectionTimeout() { heard.add("timeout"); }

    /** Runs the main looper until the condition holds, failing after 30 s or more; the app's threads post to it. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(condition.call());
    }

    /** One read of what the app wrote, as the app's own peers read it. */
    public static String read(Socket socket) throws Exception {
        socket.setSoTimeout(15000);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[2048];
        int len = in.read(buffer);
        return len < 0 ? "" : new String(buffer, 0, len, "UTF-8");
    }

    /**
     * Plays the old phone on this machine: port 7335 on loopback takes the new phone's request, which
     * heard gets, and answers it with accept as given.
     */
    public ServerSocket answer(final boolean accept) throws Exception {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ConnectListenThread.PORT));
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    heard.add(read(socket));
                    socket.getOutputStream().write(("{\"d\":" + accept + ",\"a\":0,\"b\":\"Old\",\"c\":\"\"}").getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return server;
    }

    /** Stops what a test left running and forgets the singletons, which hold the test's context. */
    public static void reset() throws Exception {
        ConnectManager.getInstance(null).stop();
        if (field(WifiClient.class, "instance").get(null) != null) {
            WifiClient.getInstance(null).stop();
        }
        // the app's connect threads end on their own once stopped; wait, so none calls into the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith("com.zennora.") && thread != Thread.currentThread()) {
                    thread.join(5000);
                    break;
                }
            }
        }
        WifiController.listeners.clear();
        SessionRegistry.sessions.clear();
        DeviceUtils.setPeerInfo(null);
        for (Class<?> c : new Class<?>[]{WifiController.class, SessionRegistry.class, WifiConnector.class,
                WifiClient.class, ConnectManager.class}) {
            field(c, "instance").set(null, null);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
