package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvador.syncdroid.AnyOrientationCaptureActivity;
import com.galvador.syncdroid.R;
import com.galvador.syncdroid.TransferService;
import com.zennora.Peer;
import com.zennora.WifiController;
import com.zennora.net.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The new phone (CloneClientActivity, which FragmentExchangeAssist's receive button starts)
 * finding and joining the old phone, which the test plays over loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewPhoneTest.ScanOnRequest.class)
public class NewPhoneTest {
    /**
     * Robolectric answers every scan at once, and the app asks for a new scan on each result; here a
     * scan's results arrive when the test broadcasts them, as the phone's later scan would.
     */
    @Implements(WifiManager.class)
    public static class ScanOnRequest extends ShadowWifiManager {
        /**
         * Returns true without changing the scan results, which keep whatever scanFinds last set.
         */
        @Implementation
        protected boolean startScan() {
            return true;
        }
    }

    private Context app;
    private WifiManager wifiManager;
    private ActivityController<CloneClientActivity> controller;
    private CloneClientActivity activity;
    /**
     * Created only by the accepting-phone test, and null everywhere else, which tearDown checks.
     */
    private ServiceController<TransferService> service;

    @Before
    public void setUp() throws Exception {
        Peer.reset();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // The address the screen reads as the hotspot's server is loopback, where Peer's
        // ServerSocket listens.
        dhcp.serverAddress = DeviceUtils.ipToInt("127.0.0.1");
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        controller = Robolectric.buildActivity(CloneClientActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The back test has already destroyed the activity; destroying it again here is skipped.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        Peer.reset();
    }

    /**
     * Every result shares one BSSID and is an open network ("[ESS]") at -40 dBm on 2412 MHz; only
     * the SSIDs differ. Idling the looper delivers the broadcast before the test's checks run.
     */
    private void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -40, 2412));
        }
        shadowOf(wifiManager).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private View item(int index) {
        // There are five slots, so an index above 4 fails with ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.item0, R.id.item1, R.id.item2, R.id.item3, R.id.item4};
        return activity.findViewById(ids[index]);
    }

    private String name(int index) {
        return ((TextView) item(index).findViewById(R.id.txt_nickname)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private WifiConfiguration joined() {
        // Fails with IndexOutOfBoundsException when nothing was joined, which is why tests that
        // expect no network check isEmpty instead.
        return wifiManager.getConfiguredNetworks().get(0);
    }

    private void tapFirstHost() {
        scanFinds("mytestap-Old");
        item(0).findViewById(R.id.img_avatar).performClick();
    }

    @Test
    public void listsUpToFiveOldPhones() {
        // Seven SSIDs. HomeRouter gets no slot, and of the six that do, Phone6 is dropped because
        // only five slots exist. The mytestap- prefix is left out of the shown name, while
        // AndroidShare names are shown whole.
        scanFinds("HomeRouter", "mytestap-Phone1", "AndroidShare_2", "mytestap-Phone3", "AndroidShare_4",
                "mytestap-Phone5", "mytestap-Phone6");

        assertEquals("Phone1", name(0));
        assertEquals("AndroidShare_2", name(1));
        assertEquals("Phone5", name(4));
        assertEquals(View.VISIBLE, item(4).getVisibility());
        assertEquals(app.getString(R.string.clone_client_choice_host, "5"), text(R.id.info_text));
    }

    @Test
    public void tappingAnOldPhoneJoinsItsOpenHotspot() {
        tapFirstHost();

        // The SSID is stored in quotes, as an open network that is enabled, and the connecting
        // text uses the name without its prefix.
        assertEquals("\"mytestap-Old\"", joined().SSID);
        assertTrue(joined().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(joined().networkId));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        assertEquals(app.getString(R.string.clone_client_connecting, "Old"), text(R.id.connect_info));
    }

    @Test
    public void otherHotspotsAskForTheirPassword() {
        // An AndroidShare hotspot asks for a password in a dialog; the key is stored in quotes,
        // and the connecting text uses the full SSID.
        scanFinds("AndroidShare_1234");
        item(0).findViewById(R.id.img_avatar).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_confirm_psd)).setText("secret12");
        dialog.findViewById(R.id.bt_submit).performClick();

        assertEquals("\"AndroidShare_1234\"", joined().SSID);
        assertEquals("\"secret12\"", joined().preSharedKey);
        assertEquals(app.getString(R.string.clone_client_connecting, "AndroidShare_1234"), text(R.id.connect_info));
    }

    @Test
    public void aScannedQrCodeJoinsItsNetwork() {
        activity.findViewById(R.id.right_imageview).performClick();
        // The scan screen is started for a result, and the result is fed back through the shadow
        // with the text in the SCAN_RESULT extra.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFI:T:Wep;S:mytestap-ab-Old;P:null;H:false;"));

        // The S field gives the SSID, and with P:null the network is still joined as open, with
        // KeyMgmt NONE.
        assertEquals("\"mytestap-ab-Old\"", joined().SSID);
        assertTrue(joined().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(app.getString(R.string.clone_client_connecting, "Old"), text(R.id.connect_info));
    }

    @Test
    public void aCodeThatNamesNoHotspotJoinsNothing() {
        activity.findViewById(R.id.right_imageview).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan button is hidden while a scan is running and comes back once a result arrives
        // that names no hotspot, with no network added.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.right_imageview).getVisibility());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://example.org/"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_imageview).getVisibility());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void anEmptyOrWrongPasswordDoesNotJoin() {
        scanFinds("AndroidShare_1234");
        item(0).findViewById(R.id.img_avatar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Submitting an empty field shows the emptypassword toast and configures no network.
        dialog.findViewById(R.id.bt_submit).performClick();
        assertEquals(app.getString(R.string.emptypassword), ShadowToast.getTextOfLatestToast());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        ((EditText) dialog.findViewById(R.id.et_confirm_psd)).setText("wrong123");
        dialog.findViewById(R.id.bt_submit).performClick();
        // the phone reports the failed key exchange as two disconnects
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
            ShadowLooper.idleMainLooper();
        }
        // After the two disconnects the wrong-password toast is shown and the screen finishes.
        assertEquals(app.getString(R.string.erropsw), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAcceptingOldPhoneStartsTheReceivingService() throws Exception {
        service = Robolectric.buildService(TransferService.class).create();
        // Registers the created service's binder, so the activity's bindService call is handed
        // this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransferService.class), service.get().onBind(null));
        Peer oldPhone = new Peer();
        // answer(true) returns the listening socket that plays an accepting old phone; it is
        // closed once the wait is over.
        ServerSocket server = oldPhone.answer(true);
        tapFirstHost();

        Peer.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Both the listener and the peer info must be set before the checks below can run.
                return service.get().getTransferListener() != null && DeviceUtils.getPeerInfo() != null;
            }
        });
        server.close();

        // the request names this phone; the old phone's answer is kept as the peer
        assertTrue(oldPhone.next().contains("\"b\":\"robolectric\""));
        assertEquals("Old", DeviceUtils.getPeerInfo().getName());
        assertSame(activity, service.get().getTransferListener());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TransferService.class.getName(), started.getComponent().getClassName());
        // The default of 0 makes the check fail if the extra is missing.
        assertEquals(1, started.getIntExtra("bDeviceToDevice", 0));
        assertEquals("Old", name(0));
    }

    @Test
    public void aDecliningOldPhoneLeadsToTheRescanScreen() throws Exception {
        // answer(false) plays an old phone that declines the request.
        ServerSocket oldPhone = new Peer().answer(false);
        tapFirstHost();

        Peer.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.rescan).getVisibility() == View.VISIBLE;
            }
        });
        oldPhone.close();

        assertEquals(app.getString(R.string.clone_discover_timeout_tip), text(R.id.rescan_info));
    }

    @Test
    public void aSearchThatTimesOutLeadsToTheRescanScreen() {
        // what WifiConnector's 20 s watch does when no old phone was joined
        for (int i = 0; i < WifiController.listeners.size(); ++i) {
            WifiController.listeners.get(i).onConnectionTimeout();
        }
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan).getVisibility());
    }

    @Test
    public void backLeavesTheSearchAndStopsListening() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Once destroyed, the activity is no longer in WifiController.listeners, so the list is
        // empty.
        controller.pause().stop().destroy();
        assertTrue(WifiController.listeners.isEmpty());
    }
}
