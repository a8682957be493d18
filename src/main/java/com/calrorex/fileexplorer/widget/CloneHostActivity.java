/*
 * Turns the device into a Wi-Fi hotspot host, shows a QR code with the network name and key, and
 * asks the user whether to accept a client that joins. onCreate registers the listeners and starts
 * WifiController. Two seconds later startHotspotInit follows one of two routes. On Android 8.0+ it
 * checks location permission and the location setting, starts WifiApService, and gets the SSID and
 * key from an "Android8.0WifiAp" broadcast. Below 8.0 it starts a SessionRegistry session and
 * later reads the AP configuration by reflection. WifiListener callbacks post message 1003 (AP
 * ready) and 1004 (client change) to MessageHandler, which updates the UI on the main thread.
 * Accepting a client opens FileExplorerTabActivity with request code 1. Its OK result, the
 * progress fragment's finish broadcast or the exit dialog tears the hotspot down and finishes the
 * screen.
 */
package com.calrorex.fileexplorer.widget;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;
import com.zennora.SessionRegistry;
import com.zennora.WifiController;
import com.zennora.WifiListener;
import com.zennora.mode.WifiMode;
import com.zennora.net.ConnectManager;
import com.zennora.net.DeviceInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import lib.app.common.util.ActivityHelper;

public class CloneHostActivity extends BaseFragmentActivity implements WifiListener, ActivityHelper.FinishListener {
    private static final String TAG = CloneHostActivity.class.getSimpleName();

    /**
     * Five avatar slots; onCreate hides every one and gives each the target-device background.
     */
    private View[] itemViews = new View[5];
    private TextView connectNameText;
    private TextView infoText;
    private RadarScannerSurfaceView radarView;
    private ImageView hotSpotView;

    private ExitDialog quitDialog = null;
    private ConnectRequestDialog receiveDialog = null;
    /**
     * When true, back and return finish at once without showing the exit dialog.
     */
    private boolean finishRequested = false;

    /**
     * Set by message 1004 to a DeviceInfo taken from SessionRegistry.sessions, or left null when
     * the map is empty.
     */
    private DeviceInfo connectedDevice = null;

    private ImageView qrImageView;
    private View suRootView;
    private ActivityHelper helper;

    /**
     * Cleared when the user accepts a client and the transfer screen opens, and set again in
     * onRestart. While it is false, message 1004 refuses new clients with sendDeviceInfo(false)
     * instead of asking.
     */
    private boolean acceptConnections = true;
    PowerManager powerManager = null;
    /**
     * Full wake lock created in onCreate, acquired in onResume and released in onPause, so it is
     * held only while the screen is in the foreground.
     */
    PowerManager.WakeLock wakeLock = null;

    WifiController wifiController = null;
    SessionRegistry sessionRegistry = null;
    StateReceiver stateReceiver = null;
    WifiMode wifiMode = WifiMode.UNKNOWN;
    WifiManager wifiManager = null;
    Handler handler;

    /**
     * Created and registered only on Android 8.0+, which is why onDestroy unregisters it behind
     * the same version check.
     */
    ApReceiver apReceiver;

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        showExitDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the transfer screen opened from ConnectRequestDialog. An OK result
        // ends hosting: stopHotspot on 8.0+, or closing the SessionRegistry session below 8.0.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopHotspot();
            } else {
                showClosing();
            }
            finish();
        }
        // Request code 2 is the location settings screen opened from checkGpsAndStart. The hotspot
        // starts only if location is on after returning; otherwise the screen keeps waiting with
        // no further prompt.
        if (requestCode == 2) {
            boolean islocation = isLocationEnabled();
            if (islocation) {
                ensureHotspot();
            }
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clone_host_activity);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onResume, which always runs after onCreate.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        // Empties the static session map so clients left from an earlier run do not trigger the
        // connect dialog.
        SessionRegistry.sessions.clear();

        setTitleText(R.string.clone_clone_host_title);
        getRightButton().setVisibility(View.GONE);
        // Resets the app-wide cancel flag for the transfer this host session may start.
        AppGlobals.transferCancelled = false;
        itemViews[0] = findViewById(R.id.item0);
        itemViews[1] = findViewById(R.id.item1);
        itemViews[2] = findViewById(R.id.item2);
        itemViews[3] = findViewById(R.id.item3);
        itemViews[4] = findViewById(R.id.item4);
        for (View itemView : itemViews) {
            itemView.setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.img_avatar).setBackgroundResource(R.drawable.target_device);
        }
        connectNameText = findViewById(R.id.connect_name);
        infoText = findViewById(R.id.info_text);
        hotSpotView = findViewById(R.id.hot_spot);
        qrImageView = findViewById(R.id.user_icon);
        radarView = findViewById(R.id.radar_scan);
        radarView.setAlignView(findViewById(R.id.user_icon));
        findViewById(R.id.user_icon).setBackgroundResource(R.drawable.local_host_device);
        String nickName = Build.MODEL;
        ((TextView) findViewById(R.id.user_name)).setText(getString(R.string.clone_receive_nickname, nickName));
        suRootView = findViewById(R.id.suroot);
        helper = new ActivityHelper(this);

        // Listens for the progress fragment's broadcast; onReceive acts only on its finish value.
        IntentFilter intentFilter = new IntentFilter(
                "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
        registerReceiver(sendingFinishReceiver, intentFilter);
        // The handler must exist before the listener is registered and the controller started,
        // because WifiListener callbacks post to it.
        handler = new MessageHandler(this);

        // The listener list is static, so onDestroy removes this activity to stop callbacks into a
        // destroyed screen.
        WifiController.listeners.add(this);

        wifiController = WifiController.getInstance(AppGlobals.appContext);
        sessionRegistry = SessionRegistry.getInstance(AppGlobals.appContext);
        wifiController.start();
        startHotspotInit();
    }

    private void startHotspotInit() {
        infoText.setText(R.string.clone_clone_host_initing);

        prepareHotspot();

        wifiMode = WifiMode.AP_SERVER;

        // Runs the remaining setup two seconds later on the main thread. Each receiver is created
        // only if still null, so a repeated run does not register it twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On 8.0+ the hotspot is started by ensureHotspot once permission and location are
                // confirmed, and its details come from ApReceiver. Below 8.0 SessionRegistry
                // starts the session and the details are read later in message 1003.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (apReceiver == null) {
                        apReceiver = new ApReceiver();
                        registerReceiver(apReceiver, new IntentFilter("Android8.0WifiAp"));
                    }
                    checkLocationPermission();
                } else {
                    sessionRegistry.startSession();
                }
                // Registered on every Android version, unlike apReceiver.
                if (stateReceiver == null) {
                    stateReceiver = new StateReceiver();
                    registerReceiver(stateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
                }

            }
        }, 2000);
    }

    private class ApReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a Wi-Fi QR payload of the form "WIFI:T:Wep;S:<ssid>;P:<key>;H:false;". For
            // example, SSID "Host1" with key "abc" gives "WIFI:T:Wep;S:Host1;P:abc;H:false;". The
            // same text is shown below the code for manual joining.
            if (("Android8.0WifiAp").equals(intent.getAction())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String SSID = intent.getExtras().getString("SSID");
                    String preSharedKey = intent.getExtras().getString("preSharedKey");
                    Log.e(TAG, "SSID:" + SSID);
                    // Edge length in pixels of the square QR bitmap passed to generateQrCode.
                    int qrCodeDimension = 600;
                    String sb = "WIFI:" + "T:" + "Wep" + ";" +
                            "S:" + SSID + ";" +
                            "P:" + preSharedKey + ";" +
                            "H:" + false +
                            ";";
                    Bitmap bitmap = generateQrCode(sb, qrCodeDimension, qrCodeDimension);
                    final Bitmap logo = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher);
                    Bitmap bitmap2 = mergeLogo(bitmap, logo);

                    qrImageView.setImageBitmap(bitmap2);
                    infoText.setText(getResources().getString(R.string.scan_QR_or_join_WiFi) +
                            "\nWifi：" + SSID + "\n" + getResources().getString(R.string.Password) + ": " + preSharedKey);
                    infoText.setTextColor(getResources().
                            getColor(R.color.anyshare_common_mask_background_color));
                    // ConnectManager is restarted once the AP details have arrived.
                    ConnectManager.getInstance(AppGlobals.appContext).restart();
                }
            }
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra reads as 0, which matches neither branch, so the broadcast is
                // ignored.
                int state = intent.getIntExtra("wifi_state", 0);
                // 12: AP enabled, 10: AP disabling
                if (state == 12) {
                    // Only on this brand does an enabled AP cause the SessionRegistry
                    // configuration to be applied and the screen to finish. Other brands ignore
                    // state 12 here.
                    if (Build.BRAND.equals("motorola")) {
                        applyWifiApConfig();
                        finish();
                    }
                } else if (state == 10) {
                    // Hosting ends whenever the AP goes into disabling, whatever switched it off.
                    infoText.setText("wifiap close");
                    finish();
                }
            }
        }
    }

    private BroadcastReceiver sendingFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast")) {
                // The extra is keyed by the action string itself. Only the ".finish" value tears
                // down the hotspot; any other value is ignored.
                String msg = intent.getStringExtra("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
                if (msg.equals("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopHotspot();
                    } else {
                        showClosing();
                    }
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) also drops the delayed setup runnable. Without it, the
        // runnable could still run if the screen closes within two seconds.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        radarView.stopScan();

        WifiController.listeners.remove(this);

        if (wifiController != null) {
            wifiController.release();
        }
        // If a receiver was never registered, for example when the screen closes before the
        // delayed setup runs, unregisterReceiver throws. The exception is caught here and logged.
        try {
            unregisterReceiver(sendingFinishReceiver);
            unregisterReceiver(stateReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unregisterReceiver(apReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFinish() {
    }

    /**
     * Draws the QR code, then the logo centred on it and shrunk by powers of two until it fits in
     * a fifth of the code. Example: a 600 px code gives a 120 px limit. A 192 px logo fails at
     * scale 1, so scaleSize becomes 2 and 96 px fits, giving sx 0.5.
     */
    private Bitmap mergeLogo(Bitmap bitmap, Bitmap logo) {
        int qrWidth = bitmap.getWidth();
        int qrHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Saves the canvas matrix so restore removes the logo scaling.
        canvas.save(Canvas.ALL_SAVE_FLAG);

        // shrink the logo until it fits into a fifth of the QR code
        float scaleSize = 1.0f;
        while ((logoWidth / scaleSize) > (qrWidth / 5) || (logoHeight / scaleSize) > (qrHeight / 5)) {
            scaleSize *= 2;
        }

        float sx = 1.0f / scaleSize;

        // The pivot is the code's centre. The logo is drawn at its full-size centred offset,
        // (600-192)/2 = 204, and scaling about 300 maps it to 252..348, still centred.
        canvas.scale(sx, sx, qrWidth / 2, qrHeight / 2);
        canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);
        canvas.restore();
        return newBitmap;
    }

    /**
     * Encodes content with ZXing, using the UTF-8 hint so non-ASCII SSIDs are encoded. Set modules
     * become black and clear ones white, stored row-major at index y*width+x. Returns null if
     * ZXing throws WriterException.
     */
    private Bitmap generateQrCode(String content, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Colour 0 has no alpha, but the RGB_565 bitmap created below stores no alpha, so
            // these pixels render as black.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with acquire in onResume so each release matches one acquire.
        wakeLock.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the location permission request from checkLocationPermission, and 0 is the
        // granted result. A denial only shows a toast, so the hotspot is not started.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == 0) {
            checkGpsAndStart();
        } else {
            Toast.makeText(this, getResources().getString(R.string.position_permissions), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");
        // Coming back from the transfer screen lets new clients be offered again and restarts
        // ConnectManager.
        acceptConnections = true;
        ConnectManager.getInstance(CloneHostActivity.this).restart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    private void checkLocationPermission() {
        String[] perms = {"android.permission.ACCESS_COARSE_LOCATION"};
        int checkPermission = ContextCompat.checkSelfPermission(this, perms[0]);
        // A result of 0 means the permission is already granted, so setup goes on directly.
        // Otherwise the system prompt answers in onRequestPermissionsResult with code 1.
        if (checkPermission == 0) {
            checkGpsAndStart();
        } else {
            ActivityCompat.requestPermissions(this, perms, 1);
        }
    }

    /**
     * With location off, a non-cancelable dialog appears. Cancel finishes the screen, and Settings
     * opens location settings with code 2, handled in onActivityResult.
     */
    private void checkGpsAndStart() {
        boolean b = isLocationEnabled();
        if (!b) {
            new AlertDialog.Builder(this)
                    .setTitle("GPS")
                    .setMessage(R.string.openGPS)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 2);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ensureHotspot();
        }
    }

    /**
     * Pushes SessionRegistry's AP configuration through the hidden setWifiApConfiguration method.
     * It does nothing when the AP is off or there is no WifiManager. Reflection failures are
     * logged and ignored.
     */
    private void applyWifiApConfig() {
        try {
            if (!isWifiApEnabled()) {
                return;
            }
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifimanager == null) {
                return;
            }
            // hidden WifiManager API, reached through reflection
            Method method = wifimanager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifimanager, sessionRegistry.getApConfig());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareHotspot() {
    }

    private void showClosing() {
        if (infoText != null) {

            infoText.setText(R.string.clone_clone_host_closing);
        }
        if (sessionRegistry != null) {

            sessionRegistry.close();
        }

    }

    private void showExitDialog() {
        if (finishRequested) {
            finish();
        } else {
            // A new ExitDialog is built only when none is showing, so repeated back presses do not
            // stack dialogs.
            if (quitDialog == null || !quitDialog.isVisible()) {
                Bundle args = new Bundle();
                args.putString("msg", getString(R.string.clone_progress_finish_receive_dialog_title));
                quitDialog = new ExitDialog();
                quitDialog.setHost(this);
                quitDialog.setArguments(args);
                quitDialog.show(getFragmentManager(), "quit");
            }
        }
    }

    @Override
    public void onWifiEnabled() {
        // The AP counts as on if either SessionRegistry or the reflective check reports it. The
        // result travels as arg1 of message 1003 so the UI is updated on the main thread.
        boolean apOn = sessionRegistry.isWifiApOn();

        boolean wifiApEnabled = isWifiApEnabled();
        if (wifiApEnabled) {
            apOn = wifiApEnabled;
        }

        String msg = "create wifi ap finished. res: " + apOn;
        Message m = handler.obtainMessage(1003);
        m.arg1 = (apOn ? 1 : 0);
        handler.sendMessage(m);
        if (apOn) {
            // the AP is up, restart the connection manager
            ConnectManager.getInstance(AppGlobals.appContext).restart();
        }
    }

    @Override
    public void onNetworkAvailable(boolean available) {
        String msg = "host confirm reply result: " + available;
        if (!available) {
            if (isWifiApEnabled()) {
                ConnectManager.getInstance(AppGlobals.appContext).restart();
            }
        }
    }

    @Override
    public void onNetworkStateChanged() {
    }

    @Override
    public void onWifiStateChanged() {
        // The message is obtained every time but sent only when the AP is on, so nothing is posted
        // otherwise.
        Message message = handler.obtainMessage(1003);
        if (isWifiApEnabled()) {
            applyWifiApConfig();
            message.arg1 = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onScanResultsAvailable() {
    }

    @Override
    public void onWifiDisconnected() {
        // Message 1004 makes the handler re-read the session map on the main thread and offer a
        // client if one is present.
        Message msg = handler.obtainMessage(1004);
        handler.sendMessage(msg);
    }

    @Override
    public void onConnectResult(boolean success) {
    }

    public void onMessage(String target) {
    }

    @Override
    public void onConnectionTimeout() {
    }

    /**
     * Static, and holding the activity only through a WeakReference, so queued messages do not
     * keep a destroyed activity reachable.
     */
    public static class MessageHandler extends Handler {
        WeakReference<CloneHostActivity> activityRef;

        MessageHandler(CloneHostActivity activity) {
            activityRef = new WeakReference<CloneHostActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CloneHostActivity activity = activityRef.get();
            switch (msg.what) {
                case 1003: {
                    // On 8.0+ the QR code comes from ApReceiver, so this branch only shows status
                    // text there. Below 8.0, an AP that is up has its configuration read by
                    // reflection and rendered as a QR code.
                    if (msg.arg1 == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        WifiConfiguration config = activity.getWifiApConfig();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        Bitmap bpLauncher = BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.ic_launcher);
                        String codeInfo = "WIFI:" + "T:" + "Wep" + ";" +
                                "S:" + config.SSID + ";" +
                                "P:" + config.preSharedKey + ";" +
                                "H:" + false +
                                ";";
                        Bitmap qrCode = activity.generateQrCode(codeInfo, 600, 600);
                        Bitmap newBitmap = activity.mergeLogo(qrCode, bpLauncher);

                        activity.qrImageView.setImageBitmap(newBitmap);
                        String ssid = config.SSID;
                        // Display only: SSIDs starting with "mytestap" lose their first nine
                        // characters, so "mytestap_Phone" shows as "Phone". The QR code keeps the
                        // full SSID.
                        if (ssid.startsWith("mytestap")) {
                            ssid = ssid.substring(9);
                        }

                        activity.infoText.setText(activity.getResources().getString(R.string.scan_QR_or_join_WiFi) + "\nWifi：" + ssid);
                        activity.infoText.setTextColor(activity.getResources().getColor(R.color.anyshare_common_mask_background_color));
                    } else {
                        // arg1 of 1 shows the ready text. 0 asks the user to turn the hotspot on
                        // by hand.
                        activity.infoText.setText(msg.arg1 == 1 ? R.string.clone_clone_host_inited : R.string.manually_open_hotspot);
                    }
                    break;
                }
                case 1004: {
                    activity.connectedDevice = null;
                    // connectedDevice ends up as the last entry in the map's iteration order. Each
                    // pass overwrites the previous one, so only one client is offered.
                    for (Socket socket : SessionRegistry.sessions.keySet()) {
                        DeviceInfo client = SessionRegistry.sessions.get(socket);
                        String clientInfo = "client: " + client.toString();
                        activity.connectedDevice = client;
                    }
                    if (activity.connectedDevice != null) {
                        if (activity.acceptConnections) {
                            // Only one connect dialog is shown at a time. While one is visible,
                            // another 1004 message shows nothing new.
                            if (activity.receiveDialog == null || !activity.receiveDialog.isVisible()) {
                                String msgString = activity.getResources().getString(R.string.anyshare_connect_request,
                                        activity.connectedDevice.getName());
                                Bundle args = new Bundle();
                                args.putString("msg", msgString);
                                activity.receiveDialog = new ConnectRequestDialog();
                                activity.receiveDialog.setHost(activity);
                                activity.receiveDialog.setArguments(args);
                                activity.receiveDialog.show(activity.getFragmentManager(), "quit");
                            }
                        } else {
                            // a transfer is already running, decline the new client
                            ConnectManager.getInstance(AppGlobals.appContext).sendDeviceInfo(false);
                        }
                    }
                    break;
                }
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Confirming sends acceptance, opens the transfer screen with request code 1 and stops further
     * clients from being offered. Cancelling sends a refusal. If setHost was never called, either
     * button only dismisses.
     */
    public static class ConnectRequestDialog extends ConfirmDialogFragment {
        private CloneHostActivity host;

        @Override
        public void onConfirmed() {
            dismiss();
            if (host == null) {
                return;
            }
            ConnectManager.getInstance(AppGlobals.appContext).sendDeviceInfo(true);
            Intent intent = new Intent();
            intent.setClass(host, FileExplorerTabActivity.class);
            host.startActivityForResult(intent, 1);
            host.acceptConnections = false;
        }

        @Override
        public void onCancelled() {
            dismiss();
            if (host == null) {
                return;
            }
            ConnectManager.getInstance(AppGlobals.appContext).sendDeviceInfo(false);
        }

        public void setHost(CloneHostActivity host) {
            this.host = host;
        }
    }

    /**
     * Confirming stops ConnectManager and, if a host is set, tears the hotspot down the
     * version-appropriate way. It then waits one second on the calling thread before finishing the
     * host. Cancelling only closes the dialog.
     */
    public static class ExitDialog extends ConfirmDialogFragment {
        private CloneHostActivity host;

        @Override
        public void onConfirmed() {
            dismiss();
            ConnectManager.getInstance(AppGlobals.appContext).stop();
            if (host != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    host.stopHotspot();
                } else {
                    host.showClosing();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                host.finish();
            }
        }

        @Override
        public void onCancelled() {

        }

        public void setHost(CloneHostActivity host) {
            this.host = host;
        }
    }

    /**
     * Below API 19 only the GPS provider counts. From 19 on, any LOCATION_MODE other than off
     * counts, including network-only modes.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < 19) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * If an AP is already on, the user is asked to close it manually instead of starting a second
     * one through WifiApService.
     */
    public void ensureHotspot() {
        if (isWifiApEnabled()) {
            infoText.setText(R.string.manually_close_hotspot);
        } else {
            WifiApService.start();
        }
    }

    /**
     * Closes the service's reservation and clears it, then calls the hidden
     * cancelLocalOnlyHotspotRequest with errors ignored. Finally it stops WifiApService,
     * ConnectManager and WifiController.
     */
    public void stopHotspot() {
        if (WifiApService.reservation != null) {
            WifiApService.reservation.close();
            WifiApService.reservation = null;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method m = manager.getClass().getDeclaredMethod("cancelLocalOnlyHotspotRequest");
            m.invoke(manager);
        } catch (Exception e) {
        }
        stopService(new Intent(AppGlobals.appContext, WifiApService.class));
        ConnectManager.getInstance(AppGlobals.appContext).stop();
        wifiController.stop();
    }

    /**
     * Reads the current AP configuration through the hidden getWifiApConfiguration. Returns null
     * when the AP is off, there is no WifiManager, or reflection fails.
     */
    public WifiConfiguration getWifiApConfig() {
        if (!isWifiApEnabled()) {
            return null;
        }
        WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifimanager == null) {
            return null;
        }
        Method method;
        try {
            method = wifimanager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            WifiConfiguration w_config = (WifiConfiguration) method.invoke(wifimanager);
            return w_config;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls the hidden isWifiApEnabled by reflection. A missing method, denied access or an
     * exception inside the call all yield false.
     */
    private boolean isWifiApEnabled() {
        try {
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifimanager != null) {
                Method method = wifimanager.getClass().getMethod("isWifiApEnabled");
                return ((Boolean) method.invoke(wifimanager)).booleanValue();
            }
            return false;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
            return false;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return false;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            return false;
        }
    }
}
