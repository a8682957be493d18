package com.galvador.syncdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * What the backup, restore and schedule tests share: the screens opened as the tool grid's tiles
 * open them, the service run with the intents the screens start, and rows of the host stand-in.
 */
class UiJobs {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<LocalBackupService> service;

    UiJobs() {
        // The framework's clock (Time, SystemClock) reads the host's time, as java.util's does.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        host.HostProvider.install();
        // A large, mostly free card mounted as the primary external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
    }

    /** The screen open() made last, to turn it. */
    ActivityController<ActivityOption> controller;

    /** ActivityOption with the fragment a tile names. */
    ActivityOption open(String fragmentType) {
        Intent intent = new Intent(app, ActivityOption.class).putExtra("fragmentType", fragmentType);
        controller = Robolectric.buildActivity(ActivityOption.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (background loads post their results). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // The app's crash handler keeps a background failure out of the test's output.
        File crashes = new File(AppGlobals.getCrashLogPath());
        throw new AssertionError("condition not met" + (crashes.exists()
                ? "; crash log: " + new String(java.nio.file.Files.readAllBytes(crashes.toPath()), "UTF-8") : ""));
    }

    /** Delivers the intent the screens started last to the service and lets its worker finish. */
    Intent runService() {
        Intent intent = deliver();
        idleWorker();
        return intent;
    }

    Intent deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        startService();
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    /** The service as the system creates it on the first startService. */
    LocalBackupService startService() {
        if (service == null) {
            service = Robolectric.buildService(LocalBackupService.class).create();
        }
        return service.get();
    }

    /** A backup of everything in the chosen categories, asked for as the backup screen asks. */
    void backup(String name, String note, int option) {
        backup(name, note, option, 1);
    }

    void backup(String name, String note, int option, int storageStrategy) {
        startService();
        service.withIntent(new Intent(app, LocalBackupService.class)
                .putExtra("action", "com.galvador.syncdroid.doBackup").putExtra("backupName", name)
                .putExtra("backupNote", note).putExtra("isForce", true).putExtra("backupOption", option)
                .putExtra("StorageStrategy", storageStrategy))
                .startCommand(0, 1);
        idleWorker();
    }

    void idleWorker() {
        shadowOf(service.get().worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row at a position, laid out as the screen shows it. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    Uri insert(String uri, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) values.put((String) keyValues[i], (Integer) v);
            else if (v instanceof Long) values.put((String) keyValues[i], (Long) v);
            else values.put((String) keyValues[i], (String) v);
        }
        return app.getContentResolver().insert(Uri.parse(uri), values);
    }

    void clear(String uri) {
        app.getContentResolver().delete(Uri.parse(uri), null, null);
    }

    int count(String uri) {
        android.database.Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static File backupDir(String name) {
        return new File(com.galvador.syncdroid.backuppath.StorageSettings.getInstance().getRootPath(), name);
    }
}
