/*
 * Runs the two exchange pickers, one for audio tracks and one for installed apps, against rows and
 * packages placed in Robolectric's shadow providers. Each test fills the source, starts the picker
 * activity, then calls pick to tick one row by its title and press confirm. The picker's log file
 * at AppGlobals.getLogFilePath is read back and must name only the ticked item.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import host.HostProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The two pickers list what the phone holds, and confirming logs the picked titles. */
@RunWith(RobolectricTestRunner.class)
public class HuanjiPickersTest {

    /** Ticks the row showing title, confirms, and returns the log. */
    private static String pick(Activity picker, String title) throws Exception {
        // Runs pending main-thread work so the list has laid out its rows before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) picker.findViewById(R.id.lv2);
        // Only rows currently attached as children are searched, so the title must be among the
        // rows the list has laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (shown.getText().toString().equals(title)) {
                // performItemClick, given the row's own position and id, goes through the list's
                // item-click listener as a tap would.
                list.performItemClick(list.getChildAt(i), i, i);
                // a row made afresh for the ticked title shows it ticked
                assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBoxApk)).isChecked());
            }
        }
        // The button is found through the list's parent rather than by id: whatever view is last
        // among that parent's children is clicked.
        ViewGroup screen = (ViewGroup) list.getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // the confirm button
        return new String(Files.readAllBytes(new File(AppGlobals.getLogFilePath()).toPath()));
    }

    @Test
    public void audioPickerListsTracksAndLogsThePickedOne() throws Exception {
        // The picker reads external media, so storage is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostProvider.install();
        for (String title : new String[] {"First song", "Second song"}) {
            ContentValues row = new ContentValues();
            row.put("title", title);
            // Both rows share one album, so only their titles tell them apart in the log.
            row.put("album", "An album");
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        Activity picker = Robolectric.buildActivity(HuanjiAudioSelectActivity.class).setup().get();
        // Both inserted tracks reach the picker's adapter.
        assertEquals(2, ((ListView) picker.findViewById(R.id.lv2)).getAdapter().getCount());

        String log = pick(picker, "Second song");
        assertTrue(log.contains("Second song"));
        assertFalse(log.contains("First song"));
    }

    @Test
    public void appPickerListsInstalledUserAppsAndLogsThePickedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a bitmap icon, as older phones have, and a drawn one (Maps), as newer phones have
        BitmapDrawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // setSize gives the gradient an intrinsic size of 4 by 4, matching the bitmap icon.
        GradientDrawable drawn = new GradientDrawable();
        drawn.setSize(4, 4);
        // The app's own package gets the bitmap icon as well.
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(app.getPackageName(), icon);
        for (String name : new String[] {"Notes", "Maps"}) {
            // Each app gets a ten-byte file as its apk, so publicSourceDir points at a file that
            // exists.
            File apk = new File(app.getFilesDir(), name + ".apk");
            try (FileOutputStream out = new FileOutputStream(apk)) {
                out.write(new byte[10]);
            }
            PackageInfo info = new PackageInfo();
            // Package names become org.example.notes and org.example.maps; the label shown comes
            // from nonLocalizedLabel.
            info.packageName = "org.example." + name.toLowerCase();
            info.versionName = "2.1";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            info.applicationInfo.publicSourceDir = apk.getPath();
            shadowOf(app.getPackageManager()).installPackage(info);
            // Maps gets the drawn icon and Notes the bitmap one, so the list must handle both
            // kinds.
            shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(info.packageName, name.equals("Maps") ? drawn : icon);
        }
        Activity picker = Robolectric.buildActivity(HuanjiApkSelectActivity.class).setup().get();

        String log = pick(picker, "Maps");
        assertTrue(log.contains("Maps"));
        assertFalse(log.contains("Notes"));
    }
}
