/*
 * Receives Wi-Fi broadcasts and forwards each one, with no data, to every listener in
 * WifiController.listeners. Scan results available, Wi-Fi state changed and network state changed
 * each map to a single callback, and other actions are ignored.
 */
package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			for (int i = 0; i < WifiController.listeners.size(); ++i) {
				WifiController.listeners.get(i).onScanResultsAvailable();
			}
		}
		else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			Log.e("WifiStateBroadcast", WifiManager.WIFI_STATE_CHANGED_ACTION);
			for (int i = 0; i < WifiController.listeners.size(); ++i) {
				WifiController.listeners.get(i).onWifiStateChanged();
			}
		}
		else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// The NetworkInfo extra is read only to log its state; listeners are not given it.
			NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			Log.e("WifiStateBroadcast", WifiManager.NETWORK_STATE_CHANGED_ACTION + " : " + netInfo.getState());
			for (int i = 0; i < WifiController.listeners.size(); ++i) {
				WifiController.listeners.get(i).onNetworkStateChanged();
			}
		}
	}
}
