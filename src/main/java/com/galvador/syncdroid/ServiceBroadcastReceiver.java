/*
 * Starts or stops TransferService in response to two custom broadcast actions, matched
 * case-insensitively. For the start action it first checks the running-services list and does
 * nothing if the service is already listed. The stop action calls stopService without any check.
 * Any other action is ignored.
 */
package com.galvador.syncdroid;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ServiceBroadcastReceiver extends BroadcastReceiver {
	private static String tag = ServiceBroadcastReceiver.class.getSimpleName();
	
	public static String actionStart = "NotifySyncDroidServiceStart";
	public static String actionStop = "NotifySyncDroidServiceStop";

	/**
	 * Asks ActivityManager for up to 200 running services and compares each class name with
	 * TransferService's fully qualified name. An empty list returns false at once. The first match
	 * ends the scan with true.
	 */
	boolean isServiceRunning(Context context) {
		boolean running = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(200);
		
		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					TransferService.class.getName()) == true) {
				running = true;
				break;
			}
		}
		return running;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String logSysDroidCmd = "onReceive(): " + intent.getAction();
		String action = intent.getAction();
		if(actionStart.equalsIgnoreCase(action)){
			// The running check avoids a second startService call for a service already listed as
			// running.
			if(isServiceRunning(context))
				return;
			else{
				Intent i = new Intent(context, TransferService.class);
				context.startService(i);
			}
		}
		else if(actionStop.equalsIgnoreCase(action)){
			Intent i = new Intent(context, TransferService.class);
			context.stopService(i);
		}
	}
}
