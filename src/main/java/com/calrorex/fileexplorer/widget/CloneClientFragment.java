/*
 * Runs the receiving side of a Wi-Fi clone between two phones. It puts the shared WifiConnector
 * into client mode, waits for scan results, and shows up to five hotspots whose SSID matches the
 * clone patterns as tappable items. It connects to the chosen hotspot, asking for a password when
 * the SSID lacks "mytestap-", and once the host confirms it starts the activity's transfer
 * service. WifiListener callbacks from WifiController only post codes to CloneMessageHandler,
 * which switches among the discover, connect and rescan views. onCreateView must run first,
 * because it sets activity and connectionManager; onViewCreated then builds messageHandler before
 * startClientMode starts Wi-Fi.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.syncdroid.R;
import com.zennora.SessionRegistry;
import com.zennora.WifiConnector;
import com.zennora.WifiController;
import com.zennora.WifiListener;
import com.zennora.mode.WifiMode;
import com.zennora.net.DeviceInfo;
import com.zennora.net.DeviceUtils;
import com.zennora.net.WifiClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client Fragment. Include a RadarView display the process of scanning test AP,
 * and list every AP found. After client selected a AP, then will connect to the user selected one.
 */
public class CloneClientFragment extends Fragment implements WifiListener {

    /**
     * connection timed out
     */
    private static final int CLONE_NEW_DEVICE = 1000;
    /**
     * one wifi scan finished
     */
    private static final int CLONE_WIFI_SCAN_FINISHED = 1001;

    //wifi连接结果
    private static final int CLONE_WIFI_CONNECT_RESULT = 1002;
    /**
     * for the host confirm result after wifi connected
     */
    private static final int CLONE_NEW_HOST = 1005;
    /**
     * wifi disconnection
     */
    private static final int CLONE_WIFI_DISCONNECTED = 1006;
    public static final String TAG = CloneClientFragment.class.getSimpleName();

    private boolean enabled = false;

    private String selectedName = null;
    /**
     * item0 to item4
     */
    private View[] itemViews = new View[5];
    private List items = new ArrayList();

    /**
     * Set in onCreateView by casting getActivity(), so the hosting activity must be a
     * CloneClientActivity; used for titles, the right-side control and startTransferService.
     */
    private CloneClientActivity activity;
    // root view of this fragment
    private View rootView = null;

    private TextView infoText;
    private LinearLayout emptyResultLayout;
    private Button rescanButton;
    private View foundOldPhoneView; // for why can't find old phone link
    private View discoverView; // main layout and show radar view first
    private View connectView; // visible while connecting to the AP
    private View rescanView; // rescan view display if scan failed or timeout
    private RadarScannerSurfaceView radarView;
    private View suRootView;

    private LinearLayout scanCenterLayout;

    /**
     * Second SSID marker for clone hosts; hosts matched only by this marker get the password
     * dialog instead of an open connect.
     */
    private String ANDROIDSHARE = "AndroidShare";

    private AnimationDrawable exchangeAnimation;

    /**
     * Null until onViewCreated; every WifiListener callback except onWifiDisconnected posts to it
     * without a null check.
     */
    private CloneMessageHandler messageHandler;

    private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    // 尝试连接2次wifi, 记录重试次数
    private int retryCount = 1;


    // 显示雷达
    private static final int SHOW_RADAR = 0;

    private Handler radarHandler = new RadarHandler(this);

    /**
     * Inner class, so it reads the fragment's getView() and radarView directly; its only job is to
     * reveal the radar after the delay that restartScan sets.
     */
    public class RadarHandler extends Handler {

        private CloneClientFragment fragment;

        public RadarHandler(CloneClientFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // A delayed SHOW_RADAR can arrive after the view has been destroyed; returning here
            // keeps it from touching views that are gone.
            if (getView() == null) {
                return;
            }
            if (msg.what == CloneClientFragment.SHOW_RADAR) {
                radarView.setVisibility(View.VISIBLE);
            }

        }

    }

    // for wifi test
    WifiController wifiApManager = null;
    /**
     * Closed in showConnecting, and only when it is not null.
     */
    SessionRegistry hotspotListener = null;
    WifiConnector connectionManager = null;
    WifiManager wifiManager = null;
    // 连接状态
    WifiMode connectionState = WifiMode.UNKNOWN;
    /**
     * The hotspot the user last tapped, recorded just before showConnecting runs for it.
     */
    ScanResult selectedResult = null;
    /**
     * Filled from the display metrics in onCreateView and used as pixels per dip in
     * showCloningPeer.
     */
    private float density = 1f;
    /**
     * Reset to false on each password submit and set true on ASSOCIATING, so a later COMPLETED
     * counts only for the attempt just started.
     */
    boolean connecting = false;

    /**
     * Registered only when a non-empty password is submitted. It counts DISCONNECTED supplicant
     * states: retryCount starts at 1, the first drop raises it to 2, and the second drop shows the
     * wrong-password toast, unregisters the receiver and finishes the activity.
     */
    private BroadcastReceiver supplicantReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                Log.e("intent.getAction()", "SUPPLICANT_STATE_CHANGED_ACTION");
                // 123 is the default returned when the intent carries no supplicant error extra;
                // the value is only logged.
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.e("ERROR", error + "  " + parcelableExtra + " Connecting:" + connecting);
                // States are matched by the string form of the parcelable new state, for example
                // "DISCONNECTED" or "COMPLETED".
                if (parcelableExtra.toString().equals("DISCONNECTED")) {
                    if (retryCount > 1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.erropsw, Toast.LENGTH_SHORT).show();
                            if (getActivity() != null)
                                getActivity().unregisterReceiver(supplicantReceiver);
                            getActivity().finish();
                        }
                    } else {
                        retryCount++;
                    }
                }
                if (parcelableExtra.toString().equals("ASSOCIATING")) {
                    connecting = true;
                }

                // Success unregisters the receiver, so drops after a good connection are not
                // counted as wrong passwords; onDestroy tolerates that it is already gone.
                if (parcelableExtra.toString().equals("COMPLETED") && connecting) {
                    Log.e("ERROR", "连接成功");
                    getActivity().unregisterReceiver(supplicantReceiver);
                }
            }
        }
    };


    /**
     * Must run after messageHandler exists, since startWifi leads to listener callbacks that post
     * to it. Setting WIFI_CLIENT is what lets onScanResultsAvailable act on scans.
     */
    private void startClientMode() {
        connectionState = WifiMode.WIFI_CLIENT;
        // false means no host is listed yet; updateHostList sets it true once at least one item is
        // shown.
        connectionManager.setConnected(false);
        connectionManager.startWifi();
        boolean wifiApEnabled = WifiController.isApEnabled((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
        // On motorola devices with the hotspot still on, the user is asked to turn it off by hand
        // instead of seeing the searching text; the text color is set only in the other branch.
        if(wifiApEnabled && Build.BRAND.equals("motorola")){
            infoText.setText(R.string.manually_close_hotspot);
        }else{
            infoText.setText(R.string.clone_client_searching_clone);
            infoText.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
        }
    }

    /**
     * Returns the scan views to their initial state before a new scan.
     */
    private void resetToDiscover() {
        // Undoes both the rescan screen from showScanTimeout and the cloning screen from
        // showCloningPeer, then restarts the radar sweep.
        emptyResultLayout.setVisibility(View.GONE);
        discoverView.setVisibility(View.VISIBLE);
        radarView.startScan();
        infoText.setVisibility(View.VISIBLE);
        rescanView.setVisibility(View.INVISIBLE);
        connectView.setVisibility(View.INVISIBLE);
        if (exchangeAnimation != null) {
            exchangeAnimation.stop();
        }
        ImageView connectLine = (ImageView) discoverView.findViewById(R.id.clone_send_line);
        connectLine.setVisibility(View.GONE);
        // Removes the 150 dp top padding that showCloningPeer adds.
        scanCenterLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Created in onViewCreated, so its messages are handled on the main thread and may change
     * views directly.
     */
    public class CloneMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Timeout path: stops the socket client, drops the Wi-Fi link and shows the rescan
                // screen.
                case CLONE_NEW_DEVICE:
                    WifiClient client = WifiClient.getInstance(activity);
                    client.stop();
                    connectionManager.disconnect();
                    showScanTimeout();
                    break;
                case CLONE_WIFI_SCAN_FINISHED:
                    //scan结果
                    if (msg.arg1 == 1) {
                        // has found available hosts
                        updateHostList();
                    }
                    break;
                // On success it toasts the second entry of WifiController's messages when there
                // are at least two, then starts the WifiClient; on failure the screen stays as it
                // is.
                case CLONE_WIFI_CONNECT_RESULT:
                    if (msg.arg1 == 1) {
                        List<String> messages = WifiController.getMessages();
                        if (messages.size() > 1) {
                            String msgText = messages.get(1);
                            if (activity != null)
                                Toast.makeText(activity, msgText, Toast.LENGTH_SHORT).show();
                        }
                        WifiClient wifiClient = WifiClient.getInstance(activity);
                        wifiClient.start();
                    }
                    break;
                // arg1 comes from onNetworkAvailable: 1 when the host confirmed, 0 otherwise.
                case CLONE_NEW_HOST:
                    boolean connected = (msg.arg1 == 1);
                    WifiClient wifiClient = WifiClient.getInstance(activity);

                    if (!connected) {
                        // host confirm failed
                        wifiClient.stop();
                        connectionManager.disconnect();
                        showScanTimeout();
                        break;
                    }
                    // If the client is running, it reads the local device info, waits one second
                    // on the main thread for the peer's info, and only switches to the cloning
                    // screen and starts the transfer when peer info arrived; a null peer leaves
                    // the screen unchanged.
                    if (wifiClient.isRunning()) {
                        DeviceUtils.getSelfInfo();
                        // give the peer's DeviceInfo time to arrive
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DeviceInfo peerInfo = DeviceUtils.getPeerInfo();
                        if (peerInfo != null) {
                            showCloningPeer(peerInfo.getName());
                            activity.startTransferService();
                        }
                    } else {
                        showScanTimeout();
                    }

                    break;
                // While retryCount is still 1, a drop shows the rescan screen; once the supplicant
                // receiver has counted one drop (retryCount 2), the drop is left to the receiver's
                // retry and wrong-password handling.
                case CLONE_WIFI_DISCONNECTED:
                    if (retryCount < 2) {
                        showScanTimeout();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // shows the connected peer while cloning
    private void showCloningPeer(String name) {
        // Reuses the discover layout for the cloning screen: the radar is hidden, the exchange
        // line animates, and only item0 shows the peer name.
        radarView.stopScan();
        radarView.setVisibility(View.INVISIBLE);
        connectView.setVisibility(View.INVISIBLE);
        discoverView.setVisibility(View.VISIBLE);
        float pixelsPerDip = 1;
        // Density comes from display metrics; the check keeps the multiplier at 1 if it is ever
        // zero or negative.
        if (density > 0) {
            // Uses the density as pixels per dip. For example, density 2.75 gives a top padding
            // of 413 px; density 0.75 gives 113 px.
            pixelsPerDip = density;
        }
        scanCenterLayout.setPadding(0, Math.round(pixelsPerDip * 150), 0, 0);
        ImageView connectLine = (ImageView) discoverView.findViewById(R.id.clone_send_line);
        connectLine.setVisibility(View.VISIBLE);
        if (exchangeAnimation != null) {
            exchangeAnimation.start();
        }

        // only show one item
        for (int i = 0; i < 5; i++) {
            itemViews[i].setVisibility(View.INVISIBLE);
        }
        itemViews[0].setVisibility(View.VISIBLE); // only one
        Button statusButton = (Button) itemViews[0].findViewById(R.id.img_avatar);
        // The avatar stays visible but does nothing when tapped, so no second connect can start
        // during cloning.
        statusButton.setClickable(false);
        ((TextView) itemViews[0].findViewById(R.id.txt_nickname)).setText(name);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.clone_progress_title_cloning);
        activity.setTitleText(R.string.clone_progress_title_cloning);
        activity.setRightVisible(false);

        if (getActivity() != null) {
            getActivity().isFinishing();
        }
    }

    /**
     * Shows up to five scanned hosts whose SSID matches the clone hotspots.
     */
    private void updateHostList() {
        // Runs on CLONE_WIFI_SCAN_FINISHED. It filters the scan, fills the first five matches into
        // the item slots, and updates the info text and the connector's connected flag from the
        // count shown.
        List<ScanResult> allResults = wifiApManager.getScanResults();
        // 只留下想要的结果
        List<ScanResult> scanResultList = new ArrayList<>();
        for (int i = 0; i < allResults.size(); i++) {
            ScanResult result = allResults.get(i);
            // Scan order is kept, so which matches land in the five slots depends on the order
            // WifiController returns them.
            if (result.SSID.contains("mytestap-")||result.SSID.contains(ANDROIDSHARE)) {
                scanResultList.add(result);
            }
        }
        int scanCount = scanResultList.size();
        int totalShown = 0;
        // Only five slots exist; with 7 matches, the last 2 are never shown, and with 2 matches,
        // slots 2 to 4 are hidden.
        for (int i = 0; i < 5; i++) {
            final View itemView = itemViews[i];
            if (i >= scanCount) { // remove this item
                itemViews[i].setVisibility(View.INVISIBLE);
                continue;
            }
            final ScanResult scanResult = scanResultList.get(i);
            if (scanResult != null && (scanResult.SSID.contains("mytestap-")||scanResult.SSID.contains(ANDROIDSHARE))) {
                // While the connector reports the test AP as connected, a matching slot is left as
                // it was and not counted in totalShown.
                if (!connectionManager.isTestApConnected()) {
                    itemView.setVisibility(View.VISIBLE); // just to be sure
                    TextView txtView = (TextView) itemView.findViewById(R.id.txt_nickname);
                    String SSID1 = scanResult.SSID;
                    // The label is the text after the last '-': "mytestap-Pixel" gives "Pixel",
                    // while an SSID with no '-' gives lastIndexOf -1 and keeps its full text.
                    int index = SSID1.lastIndexOf("-");
                    SSID1 = SSID1.substring(index + 1);

                    txtView.setText(SSID1);
                    final Button statusButton = (Button) itemView.findViewById(R.id.img_avatar);
                    statusButton.setClickable(true);
                    statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The scan result is attached to the slot as its tag at click time.
                            itemView.setTag(scanResult);
                            if (!connectionManager.isTestApConnected()) {
                                // Hotspots matched only by the AndroidShare marker need a
                                // password; "mytestap-" hotspots are joined with a null password
                                // and go straight to the connecting screen.
                                if (!scanResult.SSID.contains("mytestap-")) {
                                    showPasswordDialog(scanResult);
                                } else {
                                    connectionManager.connect(scanResult.SSID, null);
                                    selectedResult = scanResult;
                                    String SSID = selectedResult.SSID;
                                    if (SSID.startsWith("mytestap")) {
                                        int index = SSID.lastIndexOf("-");
                                        SSID = SSID.substring(index + 1);
                                    }

                                    showConnecting(SSID);
                                }
                            }
                        }
                    });
                    totalShown++;
                }
            }
        }

        // A positive count marks the connector as having hosts shown and fills the count into the
        // choice text; for example, 3 matches give "3" as the format argument.
        if (totalShown > 0) {
            connectionManager.setConnected(true);
            String host_term = String.valueOf(totalShown);
            Object[] formatArgs = new Object[]{host_term};
            Activity myactivity = activity;
            if (myactivity != null) {
                String text = myactivity.getString(R.string.clone_client_choice_host, formatArgs);
                infoText.setText(text);
                infoText.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
                activity.setTitleText(R.string.clone_client_choice_title);
            }
        } else {
            // no host to display
            infoText.setText(R.string.clone_client_searching_clone);
            infoText.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
            connectionManager.setConnected(false);
        }
    }

    /**
     * Reads the hidden isWifiApEnabled through reflection; it returns false for a null manager or
     * when the method cannot be found, accessed or invoked.
     */
    public static boolean isHotspotEnabled(WifiManager manager) {
        try {
            if (manager == null) {
                return false;
            }

            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * show rescan UI: You-Icon found no OldDevice please rescan or tip for CAN'T  see host?
     */
    private void showScanTimeout() {
        // Shared failure screen for timeouts, failed host confirms, a stopped client and an
        // enabled hotspot; it hides the discover and connect views and shows the rescan button.
        discoverView.setVisibility(View.INVISIBLE);
        connectView.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);
        foundOldPhoneView.setVisibility(View.GONE);
        emptyResultLayout.setVisibility(View.VISIBLE);
        rescanView.setVisibility(View.VISIBLE);
        String info = activity.getResources().getString(R.string.clone_discover_timeout_tip);
        TextView infotext = (TextView) rescanView.findViewById(R.id.rescan_info);
        infotext.setText(info);
    }

    /**
     * Returns as soon as the dialog is shown; the connection itself starts only from the submit
     * listener, and the caller ignores the returned value.
     */
    private String showPasswordDialog(final ScanResult scanResult) {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
        final View dialogView = View.inflate(getActivity(), R.layout.dialog_confirm_psd, null);
        ((TextView) dialogView.findViewById(R.id.wifiappsw)).setText(R.string.enter_password);
        dialog.setView(dialogView);
        dialog.show();

        Button button = (Button) dialogView.findViewById(R.id.bt_submit);
        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox1);
        Button cancelbtn = (Button) dialogView.findViewById(R.id.bt_cancel);
        // The checkbox switches the password field between plain and masked text.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                EditText editText = (EditText) dialogView.findViewById(R.id.et_confirm_psd);
                if (b) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each submit starts the receiver's counting afresh: one tolerated drop and no
                // ASSOCIATING seen yet.
                retryCount = 1;
                connecting = false;
                EditText password = (EditText) dialogView.findViewById(R.id.et_confirm_psd);
                String SSID;
                String passwordkey = password.getText().toString();
                // An empty password shows a toast and keeps the dialog open. The receiver is
                // registered only for a non-empty password.
                if (!TextUtils.isEmpty(passwordkey)) {
                    // The receiver is registered before connect, so the first supplicant states of
                    // this attempt are not missed.
                    getActivity().registerReceiver(supplicantReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                    connectionManager.connect(scanResult.SSID, passwordkey);
                    selectedResult = scanResult;
                    SSID = selectedResult.SSID;
                    // Nine characters is the length of "mytestap-", so the label drops that
                    // prefix.
                    if (SSID.startsWith("mytestap")) {
                        SSID = SSID.substring(9);
                    }

                    showConnecting(SSID);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.emptypassword, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return "";
    }


    public static void launchActivity(Context context, boolean hasFollowBtn) {
        Intent intent = new Intent();
        intent.putExtra("has_btn", hasFollowBtn);
        context.startActivity(intent);
    }

    /**
     * Listener callbacks only post messages, so all view changes happen in CloneMessageHandler.
     */
    @Override
    public void onConnectResult(boolean success) {
        Message msg = messageHandler.obtainMessage(CLONE_WIFI_CONNECT_RESULT);
        msg.arg1 = success ? 1 : 0;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onConnectionTimeout() {
        // A connection timeout is reported under the CLONE_NEW_DEVICE code.
        Message msg = messageHandler.obtainMessage(CLONE_NEW_DEVICE);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onWifiEnabled() {

    }

    @Override
    public void onWifiStateChanged() {

    }

    @Override
    public void onWifiDisconnected() {
        // The null check lets a disconnect that arrives before onViewCreated be dropped instead of
        // failing.
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(CLONE_WIFI_DISCONNECTED);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onNetworkAvailable(boolean confirmed) {
        String text = "host confirm reply result: " + confirmed;
        Message msg = messageHandler.obtainMessage(CLONE_NEW_HOST);
        msg.arg1 = confirmed ? 1 : 0;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onScanResultsAvailable() {
        // Acts only in client mode and while no WifiClient session is running. In both branches it
        // restarts Wi-Fi when the connector is monitoring, and it posts the scan-finished message
        // only when a test AP is present.
        if (connectionState == WifiMode.WIFI_CLIENT) {
            WifiClient client = WifiClient.getInstance(activity);
            if(!client.isRunning()) {
                boolean isTestAPExist = connectionManager.hasTestAccessPoint();
                if (!isTestAPExist) {
                    connectionManager.setConnected(false);
                    if (connectionManager.isMonitoring()) {
                        connectionManager.startWifi();
                    }
                } else {
                    if (connectionManager.isMonitoring()) {
                        connectionManager.startWifi();
                    }
                    Message msg = messageHandler.obtainMessage(CLONE_WIFI_SCAN_FINISHED);
                    msg.arg1 = 1;
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds this fragment to WifiController's static listener list, which onDestroy empties.
        rootView = inflater.inflate(R.layout.clone_discover_fragment, null);
        WifiController.listeners.add(this);
        activity = (CloneClientActivity) getActivity();
        wifiApManager = WifiController.getInstance(activity);
        // On Android O and later, prepare runs before start.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            wifiApManager.prepare();
        }

        connectionManager = WifiConnector.getInstance(activity);
        wifiApManager.start(); // initial setup
        // Cached for showConnecting; startClientMode and restartScan fetch their own WifiManager.
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        density = dm.density;

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Besides stopping the animation and disconnecting, it removes every entry from the static
        // listener list, from last to first, not only this fragment.
        if (exchangeAnimation != null) {
            exchangeAnimation.stop();
        }
        connectionManager.disconnect();
        if (WifiController.listeners.size() > 0) {
            for (int i = WifiController.listeners.size() - 1; i >= 0; i--) {
                WifiController.listeners.remove(WifiController.listeners.get(i));
            }
        }
        // The receiver may never have been registered, or may already have unregistered itself, so
        // IllegalArgumentException is expected here.
        try {
            getActivity().unregisterReceiver(supplicantReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this fragment as the activity's current fragment each time it starts.
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The five slots are looked up once here; updateHostList, showCloningPeer and the rescan
        // button only change their visibility.
        itemViews[0] = view.findViewById(R.id.item0);
        itemViews[1] = view.findViewById(R.id.item1);
        itemViews[2] = view.findViewById(R.id.item2);
        itemViews[3] = view.findViewById(R.id.item3);
        itemViews[4] = view.findViewById(R.id.item4);

        // hide result choice item0#1#2#3#4
        for (int i = 0; i < 5; i++) {
            itemViews[i].setVisibility(View.INVISIBLE);
        }

        discoverView = view.findViewById(R.id.discover);
        connectView = view.findViewById(R.id.connect);
        rescanView = view.findViewById(R.id.rescan);
        // setup radarView
        radarView = (RadarScannerSurfaceView) view.findViewById(R.id.radar_scan);
        // The radar is aligned to the local user icon; its visibility is driven by RadarHandler
        // and showCloningPeer.
        radarView.setSweepFull(false);
        radarView.setAlignView(view.findViewById(R.id.user_icon));
        view.findViewById(R.id.user_icon).setBackgroundResource(R.drawable.local_client_device);

        scanCenterLayout = (LinearLayout) view.findViewById(R.id.scan_center);

        ImageView sendLine = (ImageView) discoverView.findViewById(R.id.clone_send_line);
        sendLine.setBackgroundResource(R.drawable.anim_exchange_connect_line);
        // The exchange animation is the background drawable of the send line; showCloningPeer
        // starts it and resetToDiscover and onDestroy stop it.
        exchangeAnimation = (AnimationDrawable) sendLine.getBackground();

        rescanButton = (Button) view.findViewById(R.id.rescan_btn);
        // A rescan clears the slots, restores the discover screen, shows the radar after 100 ms
        // and restarts client mode.
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < 5; i++) {
                    itemViews[i].setVisibility(View.INVISIBLE);
                }
                resetToDiscover();
                restartScan(100);
                startClientMode();
                activity.setRightVisible(true);
                Log.e("UI.CloneClientFragment", "restart");
            }
        });
        foundOldPhoneView = view.findViewById(R.id.found_old_phone);
        foundOldPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(activity, false);
            }
        });
        infoText = (TextView) view.findViewById(R.id.info_text);
        emptyResultLayout = (LinearLayout) view.findViewById(R.id.layout_empty_result);
        ((TextView) view.findViewById(R.id.user_name)).setText(getString(R.string.clone_receive_nickname, Build.MODEL));
        suRootView = view.findViewById(R.id.suroot);

        // On the first scan the radar appears after 5000 ms.
        restartScan(5000);
        // The handler has to exist before startClientMode, because the Wi-Fi start leads to
        // callbacks that post to it.
        messageHandler = new CloneMessageHandler();

        startClientMode();
    }

    /**
     * With the device's own hotspot on, it cannot join as a client: it closes the hotspot listener
     * if one exists, stops the client, disconnects and shows the rescan screen instead of the
     * connecting view.
     */
    public void showConnecting(String item) {
        if (WifiController.isApEnabled(wifiManager)) {
            Toast.makeText(getActivity(), R.string.wifiapopened, Toast.LENGTH_LONG).show();
            if (hotspotListener != null) {
                hotspotListener.close();
            }
            WifiClient client = WifiClient.getInstance(activity);
            client.stop();
            connectionManager.disconnect();
            showScanTimeout();
            return;
        }
        discoverView.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);
        foundOldPhoneView.setVisibility(View.GONE);
        emptyResultLayout.setVisibility(View.GONE);
        rescanView.setVisibility(View.INVISIBLE);
        connectView.setVisibility(View.VISIBLE);
        String info = activity.getResources().getString(R.string.clone_client_connecting, item);
        TextView infotext = (TextView) connectView.findViewById(R.id.connect_info);
        infotext.setText(info);
        activity.setRightVisible(false);
    }


    /**
     * Drops any current link and resets the title and info text; it only schedules the radar's
     * appearance after delayTime milliseconds, and scanning itself is started by startClientMode.
     */
    public void restartScan(int delayTime) {
        connectionManager.disconnect();
        activity.setTitleText(R.string.clone_clone_client_title);
        boolean wifiApEnabled = WifiController.isApEnabled((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
        if(wifiApEnabled && Build.BRAND.equals("motorola")){
            infoText.setText(R.string.manually_close_hotspot);
        }else{
            infoText.setText(R.string.clone_client_searching_clone);
            infoText.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
        }
        // the radar becomes visible once the delay has passed
        radarHandler.sendEmptyMessageDelayed(CloneClientFragment.SHOW_RADAR, delayTime);
    }

}
