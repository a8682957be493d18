/*
 * Asks the system to change the default SMS app in response to two custom actions, using the
 * ACTION_CHANGE_DEFAULT intent, which opens a system prompt. All handling sits behind a
 * KitKat-or-later check, so on earlier versions every broadcast does nothing beyond
 * FileUtils.init. The "to SyncDroid" action requests this package unless it is already the
 * default. The "to default" action requests the package stored in AppGlobals.defaultSmsPackage.
 */
package com.galvador.syncdroid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class SmsChgBroadcastReceiver extends BroadcastReceiver {
	private final static String tag = SmsChgBroadcastReceiver.class.getSimpleName();
	
	public static String actionSelf = "com.syncdroid.SmsChgBroadcastReceiver";
	public static String actionChgToSyncDroid = "com.syncdroid.chgToSyncDroidReceiver";
	public static String actionChgToDefault = "com.syncdroid.chgToDefaultReceiver";
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" }) 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Runs for every broadcast before the action is examined.
		FileUtils.init(context);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			String current = Telephony.Sms.getDefaultSmsPackage(context);
			if (actionChgToSyncDroid.equalsIgnoreCase(action)) {
				String thisPackage = context.getPackageName();
				// Comparing with the current default skips the prompt when this app already holds
				// the role.
				if (!thisPackage.equals(current)) { // change sms default to SyncDroid
					Intent setSms = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
					setSms.putExtra("package", context.getPackageName());
					// A receiver's context is not an activity, so starting one from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					setSms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(setSms);
				}
			}
			else if (actionChgToDefault.equalsIgnoreCase(action)) {
				// The package to restore is read from AppGlobals.defaultSmsPackage. If that names this
				// app, a fixed system package is chosen by manufacturer instead.
				String defaultPackage = AppGlobals.defaultSmsPackage;
				if (context.getPackageName().equals(defaultPackage)) {
					if(android.os.Build.MANUFACTURER.compareToIgnoreCase("HUAWEI") == 0)
						defaultPackage = "com.android.contacts";
					else
						defaultPackage = "com.android.mms";
								
				}
				AppGlobals.writeLog("chg sms to " + defaultPackage);
				// Unlike the other branch, this one sends the request without comparing against
				// the current default.
				Intent setSmsDefault = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
				setSmsDefault.putExtra("package", defaultPackage);
				setSmsDefault.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(setSmsDefault);
			}
		}
	}
}
