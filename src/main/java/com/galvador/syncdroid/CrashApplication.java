/*
 * Sets up process-wide state when the app process starts. It fills the shared fields of AppGlobals
 * and SDConstant, installs the crash handler, primes cached storage checks, the schedule folder
 * and the backup names, then registers activity lifecycle callbacks. Those callbacks keep
 * startedActivityCount, the number of this app's activities currently started. When that count
 * falls to zero while AppGlobals.keepFront is set, the app logs the event and shows a toast.
 */
package com.galvador.syncdroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.Toast;

public class CrashApplication extends Application { 
	/**
	 * Raised in onActivityStarted and lowered in onActivityStopped. Moving from activity A to B
	 * gives 1, then 2 when B starts, then 1 when A stops, so it reaches 0 only when no activity of
	 * the app is started.
	 */
	public int startedActivityCount = 0;
	public static boolean active = false;
	
    @SuppressLint("NewApi")
	public void onCreate() { 
        super.onCreate(); 
        // Set first, since other components such as BootupReceiver build intents from
        // AppGlobals.appContext.
        AppGlobals.appContext = this;
        SDConstant.mainContext = this;
        AppGlobals.fallbackDir = getApplicationContext().getFilesDir().getAbsolutePath();
        // The socket-connected and busy flags start cleared for every new process.
        AppGlobals.tcpSocketConnected = false;
        AppGlobals.setBusy(false);
        // getDefaultSmsPackage exists only from API 19, so on older devices defaultSmsPackage is
        // left untouched.
        if (Build.VERSION.SDK_INT >= 19) {
            AppGlobals.defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        }
        CrashHandler.getInstance().init(getApplicationContext());
        // Cached flags, schedule folder and SD-card backup names are read once at start.
        AppGlobals.isExtCardExist(false);
        AppGlobals.isDocumentTreeUsable(false);
        ScheduleManager.getInstance().initDirectory(this);
        BackupNameTracker.getInstance().refreshNames();
        
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            	String a = activity + "onActivityStopped";
                startedActivityCount--;
                // warn the user when the app goes to the background while it must stay in front
                if ((0 == startedActivityCount) && AppGlobals.keepFront) {
                	AppGlobals.writeLog("app in background.");
                    Context context = CrashApplication.this;
                    // The toast uses the application context, so it can show even though no
                    // activity of the app is in front.
                    Toast.makeText(CrashApplication.this, context.getResources().getString(R.string.keep_front_tip),
                                        Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            	String a = activity + "onActivityStarted";
                startedActivityCount++;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            	String a = activity + "onActivitySaveInstanceState";
            }

            @Override
            public void onActivityResumed(Activity activity) {
            	String a = activity + "onActivityResumed";
            }

            @Override
            public void onActivityPaused(Activity activity) {
            	String a = activity + "onActivityPaused";
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            	String a = activity + "onActivityDestroyed";
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            	String a = activity + "onActivityCreated";
            }
        });
    }
}
