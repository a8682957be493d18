/*
 * Runs an Android 8.0+ local-only Wi-Fi hotspot from a started service and reports its credentials
 * to the app. start() sends an intent built from the static context, and onStartCommand releases
 * any held reservation and asks WifiManager for a new hotspot. The callback stores the reservation
 * in a static field and broadcasts the SSID and pre-shared key to this package. onDestroy closes
 * the reservation, which ends the hotspot.
 */
package com.calrorex.fileexplorer.widget;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.galvador.syncdroid.AppGlobals;

/**
 * 热点服务类
 */
@TargetApi(Build.VERSION_CODES.O)
public class WifiApService extends Service {
    private WifiManager wifiManager;
    private final String tag = "WifiApService";
    /**
     * Copied once when the class loads, so start() needs AppGlobals.appContext to be set by
     * then.
     */
    public static Context context = AppGlobals.appContext;
    /**
     * Static so the callback, onStartCommand and onDestroy share one reservation; null means no
     * hotspot is held.
     */
    public static WifiManager.LocalOnlyHotspotReservation reservation = null;
    WifiConfiguration wifiConfig = null;

    /**
     * Binder returned to bound clients.
     */
    public class LocalBinder extends Binder {
    }

    public static void start() {
        Intent intent = new Intent(context, WifiApService.class);
        intent.putExtra("flag", 1);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WifiApService.LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Closing the previous reservation first lets each start request replace the current
        // hotspot instead of holding two reservations.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            // A null handler makes the callbacks run on the main looper; a SecurityException is
            // only printed, and no broadcast follows.
            wifiManager.startLocalOnlyHotspot(new HotspotCallback(), null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
        @Override
        public void onFailed(int reason) {
            String info = "start hotspot failed. " + reason + "";
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            String info = "hotspot started. " + reservation.toString() + "";
            // Overwrites the static so onDestroy or the next onStartCommand will close this
            // reservation.
            WifiApService.reservation = reservation;
            wifiConfig = reservation.getWifiConfiguration();

            Intent intent = new Intent();
            intent.setAction("Android8.0WifiAp");
            // Restricting the broadcast to this package means only this app's receivers get the
            // SSID and key.
            intent.setPackage(getPackageName());
            intent.putExtra("SSID", wifiConfig.SSID);
            intent.putExtra("preSharedKey", wifiConfig.preSharedKey);
            sendBroadcast(intent);
        }

        @Override
        public void onStopped() {

        }
    }

}
