package com.zennora;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zennora.net.DeviceInfo;
import com.zennora.net.DeviceUtils;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The peers connected on the handshake port, and the hotspot the sending phone opens itself before
 * Android 8 (the hidden WifiManager.setWifiApEnabled). The hotspot is open and named
 * "mytestap-" + the phone model, which is what WifiConnector joins without a password.
 */
public class SessionRegistry {

	public static Map<Socket, DeviceInfo> sessions = Collections.synchronizedMap(new HashMap<Socket, DeviceInfo>());

	private static SessionRegistry instance = null;

	private WifiManager wifiManager;
	private WifiConfiguration apConfig = null;
	private boolean apOn = false;

	private SessionRegistry(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static SessionRegistry getInstance(Context context) {
		if (instance == null) {
			instance = new SessionRegistry(context);
		}
		return instance;
	}

	/**
	 * Turns Wi-Fi off and the hotspot on; once it is on, the listeners hear onWifiEnabled.
	 */
	public void startSession() {
		apConfig = new WifiConfiguration();
		apConfig.SSID = "mytestap-" + DeviceUtils.getModel();
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiManager.setWifiEnabled(false);
		apOn = setWifiApEnabled(true);
		if (apOn) {
			for (int i = 0; i < WifiController.listeners.size(); ++i) {
				WifiController.listeners.get(i).onWifiEnabled();
			}
		}
	}

	public void close() {
		if (apConfig != null) {
			setWifiApEnabled(false);
		}
		apOn = false;
	}

	public boolean isWifiApOn() {
		return apOn;
	}

	public WifiConfiguration getApConfig() {
		return apConfig;
	}

	private boolean setWifiApEnabled(boolean enabled) {
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(wifiManager, apConfig, enabled);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
