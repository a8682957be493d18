/*
 * Runs card, primary-volume and Dropbox backups from the backup screen (ActivityOption with
 * BackupOptionFragment) through to the files written. UiJobs supplies the app, the content rows
 * and control over the backup service. A test picks category rows, names the backup, chooses a
 * destination from the options popup, runs the service and checks the toast and the files, parsing
 * them back with the CallHistory or SmsHandler importers. Later tests reach settings through
 * MainActivity's options menu to pick a storage volume or grant document-tree access to a
 * removable card, then back up and restore there.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galvador.syncdroid.backuppath.StorageSettings;
import com.galvador.syncdroid.data.CallHistory;
import com.galvador.syncdroid.data.SmsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Backing up to the SD card from tile 0 (BackupOptionFragment) through LocalBackupService. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * A new UiJobs is made for every test in setUp, so rows inserted by one test do not carry into
     * another.
     */
    private UiJobs jobs;

    @Before
    public void setUp() {
        jobs = new UiJobs();
        for (int i = 0; i < 3; i++) {
            // Three SMS (addresses 5550..5552, dates 1000..1002) and three calls (7770..7772,
            // dates 2000..2002). Every call lasts 60, which the item-picking test expects back as
            // <duration>60</duration>.
            jobs.insert("content://sms/", "address", "555" + i, "body", "hello " + i, "date", 1000L + i, "type", 1);
            jobs.insert("content://call_log/calls", "number", "777" + i, "date", 2000L + i, "duration", 60L, "type", 2);
        }
    }

    /** The backup screen once its category counts are in. */
    private ListView open(ActivityOption screen) throws Exception {
        // Waits until row 1's checkbox is enabled, which these tests take as the sign that the
        // category counts have loaded; in the list, row 0 is the name row, row 1 holds messages
        // and row 3 holds the call log.
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                return UiJobs.row(list, 1).findViewById(R.id.check_box_id).isEnabled();
            }
        });
        return list;
    }

    /**
     * Row 0 holds the backup's name and note fields rather than a category.
     */
    private void name(ListView list, String name, String note) {
        ((EditText) UiJobs.row(list, 0).findViewById(R.id.edit_backup_name)).setText(name);
        ((EditText) UiJobs.row(list, 0).findViewById(R.id.edit_backup_note)).setText(note);
    }

    private void check(ListView list, int position) {
        UiJobs.row(list, position).findViewById(R.id.check_box_id).performClick();
    }

    /**
     * Taps optiontext to open the options popup, then clicks the given item in the latest popup
     * window; that is how a destination such as the card or Dropbox is chosen.
     */
    private void popup(ActivityOption screen, int item) {
        screen.findViewById(R.id.optiontext).performClick();
        shadowOf(jobs.app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Imports the call log from a backup's CallHistory XML; the tests use importXml's return value
     * as the number of calls the backup holds.
     */
    private int callLogs(File backup) {
        return new CallHistory(jobs.app.getContentResolver()).importXml(backup + "/CallHistory/backupinfo.xml");
    }

    @Test
    public void backsUpMessagesAndCallLogToTheCard() throws Exception {
        // Checks messages (row 1) and calls (row 3), names the backup "b1" with a note, saves to
        // the card and then runs the service that the save started.
        ActivityOption screen = jobs.open("BackupOptionFragment");
        ListView list = open(screen);
        check(list, 1);
        check(list, 3);
        name(list, "b1", "my note");
        popup(screen, R.id.pw_save_sdcard);
        jobs.runService();

        assertEquals(jobs.app.getString(R.string.hint_backup_complete), ShadowToast.getTextOfLatestToast());
        // The fragment tagged "aaa" is gone once the backup completes.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("aaa"));
        File dir = UiJobs.backupDir("b1");
        // All three SMS and all three calls come back, and there is no Contacts folder because
        // that category was not checked.
        assertEquals(3, new SmsHandler(jobs.app.getContentResolver(), null).importXml(dir + "/Sms/backupinfo.xml"));
        assertEquals(3, callLogs(dir));
        assertFalse(new File(dir, "Contacts").exists());
        String info = read(new File(dir, "backupinfo.xml"));
        // The top-level info file carries the note, and its SmsBytes is not 0.
        assertTrue(info, info.contains("<note>my note</note>") && !info.contains("<SmsBytes>0<"));
        // The name is recorded, which is how "taken" is refused in
        // refusesWhatTheScreenAndServiceCheck.
        assertTrue(BackupNameTracker.getInstance().hasName("b1"));
    }

    @Test
    public void backsUpTheItemsPickedInACategorysList() throws Exception {
        final ActivityOption screen = jobs.open("BackupOptionFragment");
        check(open(screen), 1);
        // Clicking row 3 itself, not its checkbox, opens FragmentCallLogItems in option_container;
        // the wait lasts until that fragment's list has an adapter.
        UiJobs.click(open(screen), 3);
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentById(R.id.option_container)
                        instanceof FragmentCallLogItems && ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null;
            }
        });
        ListView items = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(3, items.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(1);   // Select All
        shadowOf(screen).clickMenuItem(2);   // Deselect All
        // After Deselect All, only items 0 and 2 are checked, so two of the three calls are backed
        // up.
        UiJobs.row(items, 0).findViewById(R.id.check_box_id).performClick();
        UiJobs.row(items, 2).findViewById(R.id.check_box_id).performClick();
        // Popping the back stack returns to the category list, whose rows 1 and 3 must still be
        // checked.
        screen.getSupportFragmentManager().popBackStackImmediate();

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // the rows show the categories still chosen
        assertTrue(((CheckBox) UiJobs.row(list, 1).findViewById(R.id.check_box_id)).isChecked());
        assertTrue(((CheckBox) UiJobs.row(list, 3).findViewById(R.id.check_box_id)).isChecked());
        name(list, "some", "");
        popup(screen, R.id.pw_save_sdcard);
        jobs.runService();

        File dir = UiJobs.backupDir("some");
        assertEquals(2, callLogs(dir));
        // the picked calls keep their duration in seconds
        assertTrue(new String(Files.readAllBytes(new File(dir, "CallHistory/backupinfo.xml").toPath())).contains("<duration>60</duration>"));
        // Messages were not narrowed to single items, so all three SMS are backed up.
        assertEquals(3, new SmsHandler(jobs.app.getContentResolver(), null).importXml(dir + "/Sms/backupinfo.xml"));
    }

    @Test
    public void cancelsARunningBackupFromTheProgressDialog() throws Exception {
        ActivityOption screen = jobs.open("BackupOptionFragment");
        ListView list = open(screen);
        check(list, 1);
        name(list, "gone", "");
        // The service is started and its worker looper paused before the save, so the delivered
        // backup waits while the progress dialog is cancelled.
        jobs.startService();
        shadowOf(jobs.service.get().worker.getLooper()).pause();
        popup(screen, R.id.pw_save_sdcard);
        jobs.deliver();

        Dialog progress = ShadowDialog.getLatestDialog();
        // Back on the progress dialog brings up a confirmation, and its positive button makes the
        // screen start the service again with the cancelBackup action.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(jobs.app).peekNextStartedService() != null;
            }
        });
        assertEquals("com.galvador.syncdroid.cancelBackup", jobs.deliver().getStringExtra("action"));
        // Unpausing and idling the worker lets the paused backup and the cancel run. Afterwards
        // the toast reports a user cancel, no folder is left and the name is not recorded.
        shadowOf(jobs.service.get().worker.getLooper()).unPause();
        jobs.idleWorker();

        assertEquals(jobs.app.getString(R.string.hint_user_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(UiJobs.backupDir("gone").exists());
        assertFalse(BackupNameTracker.getInstance().hasName("gone"));
    }

    @Test
    public void refusesWhatTheScreenAndServiceCheck() throws Exception {
        ActivityOption screen = jobs.open("BackupOptionFragment");
        ListView list = open(screen);
        // Saving with no category checked is refused with a toast. The name "a/b" and an already
        // recorded name are refused too, and none of the three starts the service.
        popup(screen, R.id.pw_save_sdcard);
        assertEquals(jobs.app.getString(R.string.hint_check_backup_option), ShadowToast.getTextOfLatestToast());
        check(list, 3);
        name(list, "a/b", "");
        popup(screen, R.id.pw_save_sdcard);
        assertEquals("invalide file name", ShadowToast.getTextOfLatestToast());
        BackupNameTracker.getInstance().addName("taken");
        name(list, "taken", "");
        popup(screen, R.id.pw_save_sdcard);
        assertEquals("a package with name taken exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobs.app).getNextStartedService());

        // The service answers -11 while a PC is connected, and writes nothing.
        AppGlobals.tcpSocketConnected = true;
        // With tcpSocketConnected set, the save still reaches the service, which answers with the
        // PC-connected toast and writes no folder.
        name(list, "pc", "");
        popup(screen, R.id.pw_save_sdcard);
        jobs.runService();
        // Reset straight after the run, so the checks that follow see no PC connection.
        AppGlobals.tcpSocketConnected = false;
        assertEquals(jobs.app.getString(R.string.hint_device_connect_to_pc), ShadowToast.getTextOfLatestToast());
        assertFalse(UiJobs.backupDir("pc").exists());

        // -12 when the chosen card (granted through the document tree) has gone.
        jobs.app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("rootDocUri", "content://tree").commit();
        StorageSettings.getInstance().setStoragePath("/mnt/gone");
        ShadowStatFs.registerStats("/mnt/gone", 1000000, 900000, 900000);
        popup(screen, R.id.pw_save_sdcard);
        jobs.runService();
        assertEquals(jobs.app.getString(R.string.hint_sdcard_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesToDropboxLinkingTheAccountFirst() throws Exception {
        final File account = new File(jobs.app.getCacheDir(), "account");
        // The dropbox.stub.root property places the account under the cache dir, where the Dropbox
        // backup is later read from account/Dropbox; finally unlinks and clears the property.
        System.setProperty("dropbox.stub.root", account.getPath());
        try {
            // Built through a controller rather than jobs.open, so the test can pause, resume and
            // recreate the screen.
            ActivityController<ActivityOption> controller = Robolectric.buildActivity(ActivityOption.class,
                    new Intent(jobs.app, ActivityOption.class).putExtra("fragmentType", "BackupOptionFragment")).setup();
            ListView list = open(controller.get());
            // Switching accounts before any account is linked only shows a toast.
            popup(controller.get(), R.id.pw_switch_dropbox);
            assertEquals("No dropbox account is login", ShadowToast.getTextOfLatestToast());
            check(list, 3);
            name(list, "db1", "");
            popup(controller.get(), R.id.pw_save_dropbox);
            // Saving to Dropbox starts no service at first; the pause and resume, as on return
            // from sign-in, are what let runService find one.
            assertNull(shadowOf(jobs.app).peekNextStartedService());
            controller.pause().resume();   // back from the sign-in screen
            jobs.runService();
            assertEquals(3, callLogs(new File(account, "Dropbox/db1")));
            assertTrue(new File(account, "Dropbox/db1/backupinfo.xml").exists());

            // Switching the account shows its name, then unlinks and wipes the local cache.
            new File(new com.galvador.syncdroid.backuppath.DropboxCachePath().getRootPath(), "x").mkdirs();
            // The folder made just above, under the local cache root, lets the test check that
            // unlinking removes the root.
            popup(controller.get(), R.id.pw_switch_dropbox);
            // Recreating while the account dialog shows checks that the dialog comes back with the
            // account path in its message.
            controller.recreate(); // the screen turns while the dialog shows
            UiJobs.until(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null && ((android.widget.TextView) ShadowDialog.getLatestDialog()
                            .findViewById(R.id.progressbar_message)).getText().toString().contains(account.getPath());
                }
            });
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the unlink and cache wipe run before the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(new DropboxManager().isLinked());
            assertFalse(new File(new com.galvador.syncdroid.backuppath.DropboxCachePath().getRootPath()).exists());
        } finally {
            new DropboxManager().unlink();
            System.clearProperty("dropbox.stub.root");
        }
    }

    /** The settings screen, opened from the launcher's options menu. */
    private ActivityController<SpPreferenceActivity> settings() {
        // Fills a RoboMenu through onCreateOptionsMenu and requires item 0 to be Settings. It
        // clicks that item and builds SpPreferenceActivity from the intent the click started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(jobs.app.getString(R.string.action_settings), item.getTitle().toString());
        shadowOf(main).clickMenuItem(item.getItemId());
        return Robolectric.buildActivity(SpPreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Backs up the category of a row to the chosen volume from the backup screen. */
    private ActivityOption backUpOne(int row, String name) throws Exception {
        // Returns the backup screen so a caller can open its popup again.
        ActivityOption screen = jobs.open("BackupOptionFragment");
        ListView list = open(screen);
        check(list, row);
        name(list, name, "");
        popup(screen, R.id.pw_save_sdcard);
        jobs.runService();
        return screen;
    }

    /** Taps the settings screen's "SD card access". */
    private void cardAccess(SpPreferenceActivity settings) {
        // Lets pending main-thread work run before row 1, "SD card access", is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UiJobs.click(settings.getListView(), 1);
    }

    @Test
    public void settingsPickAnotherVolumeAndTheNextBackupGoesThere() throws Exception {
        File card = new File(android.os.Environment.getExternalStorageDirectory(), "card2");
        card.mkdirs();
        // card2 is a folder inside primary storage, with StatFs stats registered so it reports
        // space; neither volume is marked removable.
        ShadowStatFs.registerStats(card, 1000000, 900000, 900000);
        File primary = android.os.Environment.getExternalStorageDirectory();
        shadowOf(jobs.app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", primary, "Phone", UserHandle.CURRENT, "mounted").build());
        shadowOf(jobs.app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card2", card, "Card", UserHandle.CURRENT, "mounted").build());
        ActivityController<SpPreferenceActivity> controller = settings();
        SpPreferenceActivity settings = controller.get();
        // Neither volume is removable: there is no card to grant access to.
        cardAccess(settings);
        assertEquals(jobs.app.getString(R.string.noSDcrd), ShadowToast.getTextOfLatestToast());
        // The volume list offers both paths. Setting card2's path makes settings start the service
        // with storagePathChanged, which runService returns.
        ListPreference volumes = (ListPreference) settings.findPreference("sdcard_list_preference");
        assertEquals(2, volumes.getEntryValues().length);
        volumes.setValue(card.getPath());
        assertEquals("com.galvador.syncdroid.storagePathChanged", jobs.runService().getStringExtra("action"));
        controller.pause().stop().destroy();

        ActivityOption screen = backUpOne(3, "there");
        // Backups on the picked volume go under its Syncdroid/backup/<name> folder.
        assertEquals(3, callLogs(new File(card, "Syncdroid/backup/there")));

        // The backup screen's "Change SD card folder" picks a volume the same way.
        popup(screen, R.id.pw_switch_sdcard);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Whichever item does not start with card2's path is clicked, so confirming switches back
        // to primary.
        int other = shadowOf(pick).getItems()[0].toString().startsWith(card.getPath()) ? 1 : 0;
        shadowOf(pick).clickOnItem(other);
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("com.galvador.syncdroid.storagePathChanged", jobs.runService().getStringExtra("action"));
        assertEquals(primary.getPath(), StorageSettings.getInstance().getStoragePath());
    }

    @Test
    public void cardAccessGrantedInSettingsLetsPhotosBackUpToTheCardAndComeBack() throws Exception {
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/a.jpg");
        photo.getParentFile().mkdirs();
        // Random seeded with 1 gives the same 3000 bytes on every run; they are compared byte for
        // byte after the backup and again after the restore.
        byte[] bytes = new byte[3000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        jobs.insert("content://media/external/images/media", "_data", photo.getPath(), "_size", 3000L);
        // A removable card at its own path, as /storage/XXXX-XXXX on a phone, present at start-up.
        File card = Files.createTempDirectory("card").toFile();
        ShadowStatFs.registerStats(card, 1000000, 900000, 900000);
        StorageManager storage = jobs.app.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
                android.os.Environment.getExternalStorageDirectory(), "Phone", UserHandle.CURRENT, "mounted").build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("CARD-0001", card, "Card", UserHandle.CURRENT,
                "mounted").setIsRemovable(true).build());
        // The tree URI returned here is what the folder picker hands back below.
        Uri tree = host.CardDocumentsProvider.install("CARD-0001", card);
        // The application's onCreate runs again after the volumes are added, so the card is there
        // at start-up.
        jobs.app.onCreate();
        try {
            SpPreferenceActivity settings = settings().get();
            cardAccess(settings);
            // With a removable card, row 1 starts ACTION_OPEN_DOCUMENT_TREE. Returning the tree
            // with read and write grants saves it as rootDocUri and creates the app folder on the
            // card.
            ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
            shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            assertEquals(tree.toString(), jobs.app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    .getString("rootDocUri", ""));
            assertTrue(new File(card, AppGlobals.appFolderName).isDirectory());
            ((ListPreference) settings.findPreference("sdcard_list_preference")).setValue(card.getPath());
            jobs.runService();

            backUpOne(6, "oncard");
            assertEquals(jobs.app.getString(R.string.hint_backup_complete), ShadowToast.getTextOfLatestToast());
            // The photo keeps its full path under Photo, with .bkp added:
            // .../oncard/Photo/<storage>/Pictures/a.jpg.bkp.
            File copy = new File(card, "Syncdroid/backup/oncard/Photo" + photo.getPath() + ".bkp");
            assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(copy.toPath())));

            // The original is deleted, so only a restore from the card copy can bring it back; row
            // 1 of the restore list is picked and restored.
            photo.delete();
            ActivityOption restore = jobs.open("FragmentItemsToRestore");
            ListView backups = (ListView) restore.findViewById(android.R.id.list);
            UiJobs.click(backups, 1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            restore.findViewById(R.id.optiontext).performClick();
            jobs.runService();
            assertEquals(jobs.app.getString(R.string.hint_restore_complete), ShadowToast.getTextOfLatestToast());
            assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(photo.toPath())));
        } finally {
            // The volume list is cleared in finally, so the card does not stay for later tests
            // whichever assertion failed.
            shadowOf(storage).resetStorageVolumeList();
            AppGlobals.getExtCardPath(true);
            AppGlobals.isExtCardExist(false);
        }
    }

    @Test
    public void videoAndBookmarkListsLoadTheirItems() throws Exception {
        File video = new File(android.os.Environment.getExternalStorageDirectory(), "Movies/v.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[100]);
        // One video and two bookmarks; row 2's item list must reach 2 entries and row 8's must
        // reach 1.
        jobs.insert("content://media/external/video/media", "_data", video.getPath());
        jobs.insert("content://browser/bookmarks", "title", "Home", "url", "http://home.example/", "bookmark", 1, "folder", 0);
        jobs.insert("content://browser/bookmarks", "title", "News", "url", "http://news.example/", "bookmark", 1, "folder", 0);
        final ActivityOption screen = jobs.open("BackupOptionFragment");
        ListView list = open(screen);
        // For each row, the test opens its item list, waits for the expected count, runs Deselect
        // All, checks that the first item is unchecked and pops back. The list is looked up again
        // after the pop, because android.R.id.list then finds the category list again.
        for (final int row : new int[] {2, 8}) {
            UiJobs.click(list, row);
            UiJobs.until(new Callable<Boolean>() {
                public Boolean call() {
                    ListView items = (ListView) screen.findViewById(android.R.id.list);
                    return items.getAdapter() != null && items.getAdapter().getCount() == (row == 2 ? 2 : 1);
                }
            });
            shadowOf(screen).clickMenuItem(2);   // Deselect All
            ListView items = (ListView) screen.findViewById(android.R.id.list);
            assertFalse(((android.widget.CheckBox) UiJobs.row(items, 0).findViewById(R.id.check_box_id)).isChecked());
            screen.getSupportFragmentManager().popBackStackImmediate();
            list = (ListView) screen.findViewById(android.R.id.list);
        }
    }
}
