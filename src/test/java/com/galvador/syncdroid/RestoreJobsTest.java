/*
 * Drives the restore, backup-management and repository-sync screens through UiJobs, starting from
 * a device with three SMS messages, two calls and one 2048-byte photo on external storage that has
 * a media row. Each test makes backups with jobs.backup, removes the live data, clicks through the
 * fragments of ActivityOption and runs the service the UI starts, then checks toasts, content
 * counts and files under the backup folders. Writing SMS needs this app to hold the default SMS
 * role, so the tests switch the shadow default SMS package and check that the role is handed back
 * to the app that held it at start. The helpers wait on fragments and their lists because these
 * may be filled after the click returns.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Restore (tile 1), manage backups (tile 3) and repo sync (tile 4) on what the service backed up. */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
    /**
     * Raw content URIs used for inserts, clears and counts of messages and calls.
     */
    private static final String SMS = "content://sms/";
    private static final String CALLS = "content://call_log/calls";
    /**
     * Created fresh in setUp; gives the app, the content inserts and the service runner that every
     * step uses.
     */
    private UiJobs jobs;
    /**
     * The photo under Pictures on external storage; tests delete it and check that a restore
     * brings back all 2048 bytes.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        jobs = new UiJobs();
        // The app starts while another app holds the SMS role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // onCreate runs after another app is made default, so start-up records that app as the one
        // to hand the SMS role back to later.
        jobs.app.onCreate();
        // Dates 1000, 1001 and 1002 with bodies hello 0 to hello 2 give three distinct messages.
        for (int i = 0; i < 3; i++) {
            jobs.insert(SMS, "address", "555" + i, "body", "hello " + i, "date", 1000L + i, "type", 1);
        }
        jobs.insert(CALLS, "number", "777", "date", 2000L, "duration", 60L, "type", 2);
        jobs.insert(CALLS, "number", "778", "date", 2001L, "duration", 30L, "type", 1);
        photo = new File(Environment.getExternalStorageDirectory(), "Pictures/a.jpg");
        photo.getParentFile().mkdirs();
        // 2048 bytes of the value 7, matching the _size in the media row, so a restored length of
        // 2048 shows the whole file came back.
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) 7);
        Files.write(photo.toPath(), bytes);
        jobs.insert("content://media/external/images/media", "_data", photo.getPath(), "_size", 2048L);
    }

    /**
     * Returns whatever fragment fills the option container now, or null before one is attached.
     */
    private static Fragment shown(ActivityOption screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.option_container);
    }

    /** Waits until the screen shows a fragment of the class with its list filled in. */
    private static ListView showing(final ActivityOption screen, final Class<?> type) throws Exception {
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                // Class, view and adapter are all required: the fragment can be attached before
                // its view exists or before its list is filled, and reading rows earlier would
                // fail.
                return type.isInstance(shown(screen)) && shown(screen).getView() != null
                        && ((ListView) shown(screen).getView().findViewById(android.R.id.list)).getAdapter() != null;
            }
        });
        return (ListView) shown(screen).getView().findViewById(android.R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next activity the app started, asserts it is the change-default-SMS prompt and
     * returns the package it asks for; each call consumes one started activity, so calls must
     * follow the order the prompts were started in.
     */
    private String roleRequest() {
        Intent intent = shadowOf(jobs.app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, intent.getAction());
        return intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
    }

    @Test
    public void restoresMessagesCallLogAndPhotosFromTheCard() throws Exception {
        jobs.backup("b1", "first", 0x1 | 0x4 | 0x10);
        // The live data is emptied after the backup so every later count comes only from the
        // restore.
        jobs.clear(SMS);
        jobs.clear(CALLS);
        photo.delete();

        ActivityOption screen = jobs.open("FragmentItemsToRestore");
        ListView list = showing(screen, FragmentItemsToRestore.class);
        assertEquals("b1", text(UiJobs.row(list, 1), R.id.backup_name));
        assertEquals("first", text(UiJobs.row(list, 1), R.id.extraText));
        // Its menu switches the card: the volume dialog opens.
        shadowOf(screen).clickMenuItem(FragmentItemsToRestore.SDCARD_MENU_ID);
        // Executing pending transactions makes the volume dialog findable by its tag at once, so
        // it can be dismissed before the list is used.
        screen.getSupportFragmentManager().executePendingTransactions();
        ((SwitchSdcardDlgFragment) screen.getSupportFragmentManager().findFragmentByTag("SwitchSdcardDlgFragment")).dismiss();
        UiJobs.click(list, 1);
        list = showing(screen, RestoreOptionFragment.class);
        // Each category label carries its item count in parentheses: 3 messages, 2 calls and 1
        // photo, matching what setUp inserted before the backup.
        assertEquals(jobs.app.getString(R.string.option_sms) + "(3)", text(UiJobs.row(list, 1), R.id.checkbox_item_name));
        assertEquals(jobs.app.getString(R.string.option_callLog) + "(2)", text(UiJobs.row(list, 3), R.id.checkbox_item_name));
        assertEquals(jobs.app.getString(R.string.option_photo) + "(1)", text(UiJobs.row(list, 6), R.id.checkbox_item_name));
        // One call picked in the call-log list stays picked on the way back: only it comes back.
        UiJobs.click(list, 3);
        ListView calls = showing(screen, FragmentCallLogItems.class);
        // Menu item 2 of the call-log list is clicked before the first row is checked; the back
        // press then returns to the option list with that pick kept.
        shadowOf(screen).clickMenuItem(2);
        UiJobs.row(calls, 1).findViewById(R.id.check_box_id).performClick();
        screen.onBackPressed();
        showing(screen, RestoreOptionFragment.class);

        // Messages are written only as the default SMS app: the action bar's Restore asks for the role first.
        shadowOf(screen).clickMenuItem(1);
        assertEquals(jobs.app.getPackageName(), roleRequest());
        // The prompt names this app, and no service starts while the role is still held elsewhere.
        assertNull(shadowOf(jobs.app).getNextStartedService());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(jobs.app.getPackageName());
        // With the role now granted in the shadow, the option text's click starts the restore.
        screen.findViewById(R.id.optiontext).performClick();
        jobs.deliver();
        screen.onBackPressed(); // the user leaves the screen while the restore runs
        // The worker finishes only after the screen is left, so the completion toast and the
        // restored data must not depend on the screen still being open.
        jobs.idleWorker();

        assertEquals(jobs.app.getString(R.string.hint_restore_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(3, jobs.count(SMS));
        // Only the one call picked in the list comes back, not both that were backed up.
        assertEquals(1, jobs.count(CALLS));
        assertEquals(2048, photo.length());
        // After the restore the app asks to return the SMS role to the app that held it at start.
        assertEquals("com.android.mms", roleRequest());
    }

    @Test
    public void managesBackupsOneCategoryThenAllSelected() throws Exception {
        jobs.backup("b1", "", 0x1 | 0x4);
        jobs.backup("b2", "", 0x4);
        ActivityOption screen = jobs.open("FragmentPackagesToManage");
        ListView list = showing(screen, FragmentPackagesToManage.class);
        assertEquals("b1", text(UiJobs.row(list, 1), R.id.backup_name));
        assertEquals("b2", text(UiJobs.row(list, 2), R.id.backup_name));

        UiJobs.click(list, 1);
        ListView categories = showing(screen, FragmentDesignatedPackage.class);
        UiJobs.row(categories, 1).findViewById(R.id.button_delete).performClick();
        // Row 1's delete starts the service with backupOption 1 and removes only the Sms folder;
        // the CallHistory folder stays.
        assertEquals(1, jobs.runService().getIntExtra("backupOption", 0));
        assertFalse(new File(UiJobs.backupDir("b1"), "Sms").exists());
        assertTrue(new File(UiJobs.backupDir("b1"), "CallHistory/backupinfo.xml").exists());
        // Its size goes from the backup's info file too, so later totals leave it out.
        String info = new String(Files.readAllBytes(new File(UiJobs.backupDir("b1"), "backupinfo.xml").toPath()));
        assertTrue(info.contains("<SmsBytes>0</SmsBytes>"));
        assertFalse(info.contains("<CallLogBytes>0</CallLogBytes>"));

        screen.getSupportFragmentManager().popBackStackImmediate();
        list = showing(screen, FragmentPackagesToManage.class);
        // Row 0's select-all and delete act on every backup at once.
        UiJobs.row(list, 0).findViewById(R.id.button_select_all).performClick();
        UiJobs.row(list, 0).findViewById(R.id.button_delete).performClick();
        jobs.runService();
        assertEquals(jobs.app.getString(R.string.hint_delete_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(UiJobs.backupDir("b1").exists());
        assertFalse(UiJobs.backupDir("b2").exists());
        // Two rows remain with no backups left, so the adapter count includes rows other than
        // backups.
        assertEquals(2, list.getAdapter().getCount());
        // The name tracker forgets b2 once its backup is deleted.
        assertFalse(BackupNameTracker.getInstance().hasName("b2"));
    }

    @Test
    public void syncsToTheRepoAndBack() throws Exception {
        ActivityOption screen = jobs.open("FragmentSync");
        View view = shown(screen).getView();
        String repo = jobs.app.getExternalFilesDir(null) + "/repo";
        assertEquals("Path:" + repo, text(view, R.id.sync_path));
        view.findViewById(R.id.btn_sync_to_repo).performClick();
        jobs.runService();
        assertEquals(jobs.app.getString(R.string.hint_complete_sync), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(repo, "backupinfo.xml").exists());
        // The photo's absolute device path is kept below Photo/ with .bkp added, so the repo
        // mirrors the device layout.
        assertTrue(new File(repo, "Photo/" + photo.getPath() + ".bkp").exists());
        // The last-sync label leaves the never-synced text once a push completes.
        assertFalse(text(view, R.id.textView_sync_time1).contains(jobs.app.getString(R.string.string_never_sync)));

        jobs.clear(SMS);
        // The pull also writes SMS, so it needs the role; afterwards the role request names the
        // app that held it at start.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(jobs.app.getPackageName());
        view.findViewById(R.id.btn_sync_from_repo).performClick();
        jobs.runService();
        assertEquals(3, jobs.count(SMS));
        assertEquals("com.android.mms", roleRequest());
    }

    @Test
    public void restoresAndDeletesOnDropboxAfterRefreshingTheLists() throws Exception {
        System.setProperty("dropbox.stub.root", new File(jobs.app.getCacheDir(), "account").getPath());
        DropboxManager dropbox = new DropboxManager();
        try {
            dropbox.startAuthentication(jobs.open("FragmentSync"));
            dropbox.completeAuth();
            // The last argument 2 is what the delete below later carries as its StorageStrategy
            // extra.
            jobs.backup("d1", "cloud", 0x4 | 0x10, 2);
            jobs.clear(CALLS);
            photo.delete();

            ActivityOption screen = jobs.open("FragmentItemsToRestore");
            ListView list = showing(screen, FragmentItemsToRestore.class);
            // Dropbox backups appear only after the refresh button fetches them; waiting for three
            // rows means d1 has arrived.
            UiJobs.row(list, 1).findViewById(R.id.button_refresh).performClick();
            final ListView dropboxList = list;
            UiJobs.until(new Callable<Boolean>() {
                public Boolean call() {
                    return dropboxList.getAdapter().getCount() == 3;
                }
            });
            assertEquals("d1", text(UiJobs.row(list, 2), R.id.backup_name));
            UiJobs.click(list, 2);
            showing(screen, RestoreOptionFragment.class);
            screen.findViewById(R.id.optiontext).performClick();
            jobs.runService();
            assertEquals(jobs.app.getString(R.string.hint_restore_complete), ShadowToast.getTextOfLatestToast());
            // Both calls come back, since nothing was picked in the call list this time.
            assertEquals(2, jobs.count(CALLS));
            assertEquals(2048, photo.length());

            ActivityOption manage = jobs.open("FragmentPackagesToManage");
            list = showing(manage, FragmentPackagesToManage.class);
            UiJobs.row(list, 1).findViewById(R.id.button_refresh).performClick();
            final ListView packages = list;
            UiJobs.until(new Callable<Boolean>() {
                public Boolean call() {
                    return packages.getAdapter().getCount() == 3;
                }
            });
            UiJobs.click(list, 2);
            ListView designated = showing(manage, FragmentDesignatedPackage.class);
            // The photo's size counts the photo, not only the list kept in the local cache.
            assertTrue(text(UiJobs.row(designated, 6), R.id.extraText).startsWith("2."));
            // Row 3's delete removes the CallHistory folder on the remote side while the Photo
            // folder stays.
            UiJobs.row(designated, 3).findViewById(R.id.button_delete).performClick();
            assertEquals(2, jobs.runService().getIntExtra("StorageStrategy", 0));
            File remote = new File(jobs.app.getCacheDir(), "account/Dropbox/d1");
            assertFalse(new File(remote, "CallHistory").exists());
            assertTrue(new File(remote, "Photo/backupinfo.xml").exists());
            // The info file on Dropbox drops its size too, so a refresh does not bring it back.
            String info = new String(Files.readAllBytes(new File(remote, "backupinfo.xml").toPath()));
            // Passing info as the message prints the file's content when the check fails.
            assertTrue(info, info.contains("<CallLogBytes>0</CallLogBytes>"));

            // Deleting the whole backup frees its name for a new Dropbox backup.
            manage.getSupportFragmentManager().popBackStackImmediate();
            list = showing(manage, FragmentPackagesToManage.class);
            UiJobs.row(list, 1).findViewById(R.id.button_select_all).performClick();
            UiJobs.row(list, 1).findViewById(R.id.button_delete).performClick();
            jobs.runService();
            assertFalse(remote.exists());
            // The reserved name is released once the whole remote backup is deleted.
            assertFalse(BackupNameTracker.getInstance().isReserved("d1"));
        } finally {
            dropbox.unlink();
            System.clearProperty("dropbox.stub.root");
        }
    }

    @Test
    public void refusesARestoreWithNothingChosenAndAPullBeforeAnySync() throws Exception {
        ActivityOption sync = jobs.open("FragmentSync");
        // with no default SMS app at all, the pull asks for the role
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        shown(sync).getView().findViewById(R.id.btn_sync_from_repo).performClick();
        assertEquals(jobs.app.getString(R.string.settingsmsdefault), ShadowToast.getTextOfLatestToast());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(jobs.app.getPackageName());
        shown(sync).getView().findViewById(R.id.btn_sync_from_repo).performClick();
        assertEquals(jobs.app.getString(R.string.sync_to_repo_first), ShadowToast.getTextOfLatestToast());

        jobs.backup("b1", "", 0x1 | 0x4);
        ActivityOption screen = jobs.open("FragmentItemsToRestore");
        UiJobs.click(showing(screen, FragmentItemsToRestore.class), 1);
        ListView list = showing(screen, RestoreOptionFragment.class);
        // Clicking the checkboxes of rows 1 and 3 unticks the two categories this backup holds,
        // leaving nothing chosen.
        UiJobs.row(list, 1).findViewById(R.id.check_box_id).performClick();
        UiJobs.row(list, 3).findViewById(R.id.check_box_id).performClick();
        screen.findViewById(R.id.optiontext).performClick();
        assertEquals(jobs.app.getString(R.string.hint_check_restore_option), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobs.app).getNextStartedService());
    }
}
