/*
 * Tests the old-phone side of a phone-to-phone clone under Robolectric. setUp opens ActivityOption
 * with the exchange-assist fragment, clicks its send button and builds CloneHostActivity from the
 * intent that click started. Helpers advance the main looper so the delayed hotspot start fires,
 * send the broadcast that carries the hotspot's name and key, and open a real loopback socket to
 * ConnectListenThread.PORT that plays the new phone. The tests check the QR code and text,
 * accepting or declining a request through the dialog tagged "quit", and quitting with back.
 * Peer.reset runs before and after every test, and tearDown closes the socket only if one was
 * opened.
 */
package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.syncdroid.ActivityOption;
import com.galvador.syncdroid.FragmentExchangeAssist;
import com.galvador.syncdroid.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zennora.Peer;
import com.zennora.SessionRegistry;
import com.zennora.net.ConnectListenThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The old phone (CloneHostActivity, which FragmentExchangeAssist's send button starts): its
 * hotspot, and the new phone's request on port 7335, which the test makes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldPhoneTest {
    private Application app;
    private ActivityController<CloneHostActivity> controller;
    private CloneHostActivity host;
    /**
     * The loopback socket that acts as the new phone; it stays null unless newPhoneAsks connects
     * it, which is why tearDown checks it before closing.
     */
    private Socket newPhone;

    @Before
    public void setUp() throws Exception {
        // Called here before any screen is built, and again in tearDown, so each test begins and
        // ends with Peer in the same reset state.
        Peer.reset();
        app = RuntimeEnvironment.getApplication();
        // the service's copy of the app context, taken once per process
        WifiApService.context = app;
        // Coarse location permission and a location mode other than off are set before the host is
        // built, so the host starts with both already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The host is reached the way a user reaches it: the options screen with the
        // exchange-assist fragment, whose sender button starts the next activity.
        Activity option = Robolectric.buildActivity(ActivityOption.class,
                new Intent().putExtra("fragmentType", FragmentExchangeAssist.className)).setup().get();
        option.findViewById(R.id.btn_exchange_sender).performClick();
        // getNextStartedActivity returns the intent queued by that click, so the host gets the
        // same extras it would get in use; setup runs create, start and resume.
        controller = Robolectric.buildActivity(CloneHostActivity.class, shadowOf(option).getNextStartedActivity()).setup();
        host = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (newPhone != null) {
            newPhone.close();
        }
        // The quit tests finish the host, and quittingBeforeTheHotspotStartsLeavesItOff destroys
        // it itself, so the lifecycle is driven only if the activity is not already destroyed.
        if (!host.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Peer.reset();
    }

    /** The hotspot starts 2 s after the screen opens; WifiApService passes it on once it is up. */
    private void hotspotUp() {
        // Moving the main looper clock forward two seconds fires the delayed hotspot start, and
        // the next started service must then be WifiApService.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(WifiApService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // This is the broadcast the service sends once the hotspot is up; its SSID and key are
        // what the QR test expects to read back.
        app.sendBroadcast(new Intent("Android8.0WifiAp").putExtra("SSID", "AndroidShare_1234")
                .putExtra("preSharedKey", "pass1234"));
        // Runs the receiver that sendBroadcast queued, so the host has the hotspot details before
        // the helper returns.
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment dialog() {
        // Returns null until the host shows a fragment with this tag; both the connect request and
        // the quit confirmation use it.
        return (DialogFragment) host.getFragmentManager().findFragmentByTag("quit");
    }

    private String dialogText() {
        return ((TextView) dialog().getView().findViewById(R.id.content)).getText().toString();
    }

    /** The new phone connects to 7335 and sends its DeviceInfo; the old phone asks the user. */
    private void newPhoneAsks() throws Exception {
        hotspotUp();
        newPhone = new Socket();
        // The listener may not be accepting yet, so a refused connect is retried every 100 ms on a
        // fresh Socket, because a socket whose connect failed cannot be used again. After 300
        // retries, about 30 seconds, the last ConnectException is rethrown; each single attempt
        // has its own 5 s timeout.
        for (int i = 0; !newPhone.isConnected(); i++) {
            try {
                newPhone.connect(new InetSocketAddress("127.0.0.1", ConnectListenThread.PORT), 5000);
            } catch (ConnectException e) {
                newPhone = new Socket();
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
        // a phone sends its DeviceInfo a moment after it has connected
        Thread.sleep(300);
        // The DeviceInfo JSON written as UTF-8. Its "b" value "New" is the name that the request
        // dialog's text must contain.
        newPhone.getOutputStream().write("{\"d\":false,\"a\":16777343,\"b\":\"New\",\"c\":\"\"}".getBytes("UTF-8"));
        // The bytes reach the host through a real socket, so the test waits until the request
        // dialog appears before it reads the text.
        Peer.await(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null;
            }
        });
        assertEquals(app.getString(R.string.anyshare_connect_request, "New"), dialogText());
    }

    @Test
    public void theHotspotShowsAsQrCodeAndText() throws Exception {
        hotspotUp();

        // The bitmap is taken from the user_icon view, its ARGB pixels are copied out and then
        // decoded with ZXing, so the check covers what a scanner would read.
        Bitmap qr = ((BitmapDrawable) ((ImageView) host.findViewById(R.id.user_icon)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // A Wi-Fi QR payload built from the broadcast's SSID "AndroidShare_1234" and key
        // "pass1234".
        assertEquals("WIFI:T:Wep;S:AndroidShare_1234;P:pass1234;H:false;", code);
        String info = ((TextView) host.findViewById(R.id.info_text)).getText().toString();
        assertTrue(info, info.contains("AndroidShare_1234") && info.contains("pass1234"));
    }

    @Test
    public void acceptingRepliesYesAndOpensTheSendScreen() throws Exception {
        newPhoneAsks();

        // quit_ok on the request dialog accepts the new phone.
        dialog().getView().findViewById(R.id.quit_ok).performClick();

        // Peer.read returns what the old phone wrote back on the socket; after an accept it
        // carries "d":true.
        assertTrue(Peer.read(newPhone).contains("\"d\":true"));
        ShadowActivity.IntentForResult explorer = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FileExplorerTabActivity.class.getName(), explorer.intent.getComponent().getClassName());
        // the send screen ends with OK once the sending is done
        shadowOf(host).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent());
        // The host finishes only after the send screen returns RESULT_OK.
        assertTrue(host.isFinishing());
    }

    @Test
    public void decliningRepliesNo() throws Exception {
        newPhoneAsks();

        dialog().getView().findViewById(R.id.quit_cancel).performClick();

        assertTrue(Peer.read(newPhone).contains("\"d\":false"));
        // A decline starts no activity and leaves no session in SessionRegistry.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(SessionRegistry.sessions.isEmpty());
    }

    private void quit() {
        // Back does not finish the host at once: it shows a confirmation whose title is checked
        // before OK is clicked.
        host.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.clone_progress_finish_receive_dialog_title), dialogText());
        dialog().getView().findViewById(R.id.quit_ok).performClick();
    }

    @Test
    public void backAsksBeforeQuittingAndStopsTheHotspotAndListener() throws Exception {
        hotspotUp();

        quit();

        assertTrue(host.isFinishing());
        assertEquals(WifiApService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After quitting, a connect to the port must be refused; if it succeeds, the listener is
        // still open and the test fails with the port number.
        try {
            new Socket("127.0.0.1", ConnectListenThread.PORT).close();
            throw new AssertionError("still listening on " + ConnectListenThread.PORT);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void quittingBeforeTheHotspotStartsLeavesItOff() throws Exception {
        // Quits before the two-second delay has passed, destroys the host, then moves the clock
        // past the delay: no service may start afterwards.
        quit();
        controller.pause().stop().destroy();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
