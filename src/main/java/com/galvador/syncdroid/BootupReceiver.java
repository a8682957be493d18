package com.galvador.syncdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootupReceiver extends BroadcastReceiver
{
	static private final String TAG = BootupReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent i) 
	{
		Intent intent = new Intent();
		// AppGlobals.appContext is set in CrashApplication.onCreate, which the platform runs before
		// any receiver.
		intent.setClass(AppGlobals.appContext, LocalBackupService.class);
		intent.putExtra("action", "com.galvador.syncdroid.prepare");
		context.startService(intent);
	} 
}
