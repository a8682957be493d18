package com.zennora;

/**
 * Callbacks held in WifiController.listeners. WifiConnector calls several of them from its own
 * background threads.
 */
public interface WifiListener {
	/** Called once the WiFi has been enabled */
	public void onWifiEnabled();
	public void onWifiDisconnected();
	public void onWifiStateChanged();
	public void onNetworkStateChanged();
	public void onNetworkAvailable(boolean connected);
	public void onScanResultsAvailable();
	public void onConnectResult(boolean success);// Called once the WiFi returns a connect result.
	public void onConnectionTimeout(); // Called once a connection attempt has timed out
}
