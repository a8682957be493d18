/*
 * Drives joining a Wi-Fi network through WifiController and reports outcomes to the static
 * WifiController.listeners. connect either reconnects a saved configuration through the hidden
 * WifiManager connect method or adds a new one. On success it starts ScanPoller, which waits up to
 * 20 seconds for cached scan results and reports onConnectResult. startWifi turns Wi-Fi on, scans
 * and starts ConnectionMonitor, which fires onConnectionTimeout unless setConnected(true) arrives
 * within 20 seconds of its start.
 */
package com.zennora;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.List;

public class WifiConnector  {

	private WifiController wifiController;
	Context context;
	
	private ConnectionMonitor connectionMonitor = null;
	private ScanPoller scanPoller = null;
	
	private static WifiConnector instance = null;
	  
	private WifiConnector(Context context){
		this.context = context;
		this.wifiController = WifiController.getInstance(context);
		connectionMonitor = new ConnectionMonitor();
		scanPoller = new ScanPoller();
	}
	
	/**
	 * Created lazily; later calls return the same object and ignore their context argument.
	 */
	public static WifiConnector getInstance(Context context) {
    	if (instance == null) {
    		instance = new WifiConnector(context);
    	}
		return instance;
    }
	
	//连接网络
	public void connect(String ssid, String password) {
		// The literal string "null" counts as no password; with no password a fixed fallback
		// password and key management value 1 are used, otherwise the given password with 3.
		String passwd = "null".equals(password)?null:password;
		String newPassword = passwd==null? "galvador123": passwd;
		int keyMgmt = passwd==null? 1: 3;
	    WifiConfiguration config = wifiController.buildConfiguration(ssid, newPassword, keyMgmt, "wt");
	    
	    boolean addFlag = true;
	    
	    Class connectActionListener = null;
	    try {
			// Looks up the hidden listener interface with the bootstrap loader; if it is missing
			// the error is only printed and the lookup below runs with a null parameter type.
			connectActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener",false,null);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	    
		// A network already saved under this SSID is reconnected by reflection with no listener,
		// then enabled with true so other networks are disabled.
		if(wifiController.findConfiguration(ssid) != null){
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				Method connectMethod = WifiManager.class.getDeclaredMethod("connect",WifiConfiguration.class,connectActionListener);
				connectMethod.invoke(wifiManager, config,null);
				wifiManager.enableNetwork(config.networkId, true);
			} catch (NoSuchMethodException e) {
				// Any reflection or invocation failure marks the attempt as failed, which notifies
				// listeners below instead of polling.
				addFlag = false;
				e.printStackTrace();
			} catch (Exception ee) {
				ee.printStackTrace();
				addFlag = false;
			}
		}
		else{
	    	addFlag = wifiController.addNetwork(config);
	    }
	    // Stops the timeout monitor so one started by startWifi cannot fire onConnectionTimeout
	    // during this attempt.
	    connectionMonitor.stop();
	    
	    String info = "addNetwork: " + addFlag;
	    
	    if (addFlag) {
	    	// Success only starts polling and the result is reported later by ScanPoller; a poll
	    	// already running is left to finish.
	    	if (!scanPoller.running) {
		    	scanPoller.start();
		    }
	    }
	    else {
	    	// Called once the WiFi has returned connect result
	    	for(int i = 0; i < WifiController.listeners.size(); ++i) {
				WifiController.listeners.get(i).onConnectResult(false);
			}
	    }
	}
	
	//断开网络
	  public void disconnect() {
		  wifiController.disconnectWifi();
		  connectionMonitor.stop();
	  }
	  
	//判断是否连接test ap
	public boolean isTestApConnected() {
		// True only while the current connection's SSID contains the test access point prefix.
		WifiInfo wifiInfo = wifiController.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().contains("mytestap-")) {
			return true;
		}
		return false;
	}
	
	//判断是否监听
	 public boolean isMonitoring(){
		 return connectionMonitor.running;
	 }

	//判断是否有接点
	public boolean hasTestAccessPoint() {
		List<ScanResult> list = wifiController.getScanResults();
		String info = "";
		// A null results list means no test access point; otherwise the first SSID containing the
		// test prefix or "AndroidShare" returns true.
		if(list == null){
			return false;
		}else if(list.size() > 0){
			for ( int i = 0; i < list.size(); ++i) {
				ScanResult item = list.get(i);
				info = i + " wifi: " + item;

				if (item.SSID.contains("mytestap-") || item.SSID.contains("AndroidShare")) {
					return true;
				}
			}
		}
		return false;
	}
	 
	public void setConnected(boolean connected) {
		connectionMonitor.setConnected(connected);
	}
	
	/**
	 * Enables Wi-Fi if needed before requesting a scan, and starts the monitor only when it is not
	 * running, so repeated calls do not restart its 20 second window.
	 */
	public void startWifi() {
		if (!wifiController.isWifiEnabled()) {
			wifiController.enableWifi();
		}
		wifiController.startScan();
		if (!connectionMonitor.running) {
    		connectionMonitor.start();
    	}
	}
	
	  class ScanPoller implements Runnable{
		  public boolean running = false;
		  
		  private Thread thread = null;
		  private long startTime = 0;
		  
		  public void start() {
			  thread = new Thread(this); 
			  running = true;
			  startTime = System.currentTimeMillis();
			  thread.start();
		  }
		  
		  public void stop() {
			  running = false;
			  thread = null;
			  startTime = 0;
		  }

		@Override
		public void run() {
			while (running) {
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Checked every 2 seconds: any cached scan result reports success; with none, the
				// check at or after 20 seconds from start reports failure, around the tenth poll.
				int size = WifiController.getCachedScanResults().size();
				if (size > 0) {
					for(int i = 0; i < WifiController.listeners.size(); ++i) {
						WifiController.listeners.get(i).onConnectResult(true);
					}
					break;
				}
				else {
					long interval = System.currentTimeMillis() - startTime;
					if (interval < 20000) {
						continue;
					}
					
					for(int i = 0; i < WifiController.listeners.size(); ++i) {
						WifiController.listeners.get(i).onConnectResult(false);
					}
					break;
				}
			}
			
			// Clearing running lets the next successful connect start a new poll thread.
			stop();
		}
	  }
	  
	  public class ConnectionMonitor implements Runnable {

		  public boolean running = false;
		  
		  /**
		   * Volatile because stop clears it from another thread while run compares it with its own
		   * thread to decide whether to keep looping.
		   */
		  private volatile Thread thread = null;
		  private long startTime = 0;
		  private boolean connected = false;
		  
		  public void setConnected(boolean connected) {
			  this.connected = connected;
		  }
		  
		  public void start() {
			  thread = new Thread(this); 
			  running = true;
			  startTime = System.currentTimeMillis();
			  thread.start();
		  }
		  public void stop() {
			  running = false;
			  thread = null;
			  startTime = 0;
		  }
		  

		@Override
		public void run() {
			Thread self = Thread.currentThread();
			// While connected the loop only sleeps; the 20 second window counts from start, not
			// from when the connection dropped, so a drop after that window times out at the next
			// 1 second tick.
			while (running && thread == self) {
				if (connected) {
					
				}
				else {
					long interval = System.currentTimeMillis() - startTime;
					if (interval < 20000) {
						
					}
					else {
						for(int i = 0; i < WifiController.listeners.size(); ++i) {
							WifiController.listeners.get(i).onConnectionTimeout();
						}
						// Called once a connection attempt has timed out
						break;
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// A thread that is still current ends with running false so startWifi can start the monitor again.
			if (thread == self) {
				stop();
			}
		}
		  
	  }
}
