package com.galvador.syncdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import de.greenrobot.event.EventBus;

/**
 * Turns the Wi-Fi state and network state broadcasts into a NetworkStateEvent: enabled while Wi-Fi
 * is on and its network is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled;
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    == WifiManager.WIFI_STATE_ENABLED) {
                // The network state broadcast reports whether a network is connected.
                return;
            }
            enabled = false;
        } else {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            enabled = info != null && info.isConnected();
        }
        EventBus.getDefault().post(new NetworkStateEvent(enabled));
    }
}
