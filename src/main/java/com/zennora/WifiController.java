package com.zennora;

import android.content.Context;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calrorex.fileexplorer.widget.CloneClientFragment;
import com.calrorex.fileexplorer.widget.WifiApService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thin layer over WifiManager for both phones. start() registers WifiStateBroadcast, which hands the
 * scan, Wi-Fi state and network state broadcasts to every entry of listeners.
 */
public class WifiController {

	/** Called from the UI thread and from the connect threads alike. */
	public static List<WifiListener> listeners = new CopyOnWriteArrayList<WifiListener>();

	private static WifiController instance = null;
	private static List<ScanResult> cachedScanResults = new ArrayList<ScanResult>();

	private Context context;
	private WifiManager wifiManager;
	private WifiStateBroadcast receiver = null;

	private WifiController(Context context) {
		this.context = context.getApplicationContext();
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiController getInstance(Context context) {
		if (instance == null) {
			instance = new WifiController(context);
		}
		return instance;
	}

	/**
	 * Whether this phone's own hotspot is on (the hidden WifiManager.isWifiApEnabled).
	 */
	public static boolean isApEnabled(WifiManager wifiManager) {
		return CloneClientFragment.isHotspotEnabled(wifiManager);
	}

	/** Messages for the user about the last connect: nothing records any, so the list is empty. */
	public static List<String> getMessages() {
		return new ArrayList<String>();
	}

	/** The last list getScanResults returned. */
	public static List<ScanResult> getCachedScanResults() {
		return cachedScanResults;
	}

	/** WifiManager's int addresses hold the first octet in the lowest byte. */
	public static String intToIp(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public void start() {
		if (receiver != null) {
			return;
		}
		receiver = new WifiStateBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
	}

	public void stop() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/** Stops and drops the shared instance; the next getInstance builds a new one. */
	public void release() {
		stop();
		instance = null;
	}

	/**
	 * Android 8 and later: a local-only hotspot this phone still holds from sending is closed, so
	 * that it can join the other phone's hotspot.
	 */
	public void prepare() {
		if (WifiApService.reservation != null) {
			WifiApService.reservation.close();
			WifiApService.reservation = null;
		}
	}

	public List<ScanResult> getScanResults() {
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			cachedScanResults = results;
		}
		return results;
	}

	public DhcpInfo getDhcpInfo() {
		return wifiManager.getDhcpInfo();
	}

	/**
	 * type: 1 open, 2 WEP, 3 WPA/WPA2 with a pre-shared key. tag names the caller; it is not used.
	 */
	public WifiConfiguration buildConfiguration(String ssid, String password, int type, String tag) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/** The saved network of this SSID, or null. */
	public WifiConfiguration findConfiguration(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/** Saves the network and joins it. */
	public boolean addNetwork(WifiConfiguration config) {
		int networkId = wifiManager.addNetwork(config);
		return networkId != -1 && wifiManager.enableNetwork(networkId, true);
	}

	public void disconnectWifi() {
		wifiManager.disconnect();
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public void enableWifi() {
		wifiManager.setWifiEnabled(true);
	}

	public void startScan() {
		wifiManager.startScan();
	}
}
