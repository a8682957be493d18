/*
 * Drives the old-to-new-phone transfer end to end through the two screens' views. setUp seeds two
 * SMS, a bookmark, a call-log row, a contact, four media files and two installed packages,
 * registers a loopback address as the chosen new phone in SessionRegistry, and opens the sender
 * screen. A test that expects a completed send must call receiverUp first, since it creates
 * TransferService and makes the receiver activity its transfer listener. Helpers click views and
 * then hand a visibility or text check to Peer.await, and tearDown destroys what was built and
 * clears static state (AppGlobals flags, received paths, the DataSender connection) so no test
 * sees another's leftovers.
 */
package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMContact.SDMStructuredName;
import SyncDroid.SDProtocol.SDMHeader.MsgType;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.R;
import com.galvador.syncdroid.TransferService;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.sync.DataSender;
import com.zennora.Peer;
import com.zennora.SessionRegistry;
import com.zennora.net.DeviceInfo;
import com.zennora.net.DeviceUtils;

import explorer.core.file.data.FileItem;
import explorer.core.file.util.FileUtils;
import host.HostProvider;
import host.MediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The old phone's send screens (FileExplorerTabActivity, which accepting a new phone opens) sending
 * over loopback to the new phone's TransferService, whose progress CloneClientActivity shows. One
 * process plays both phones, so they share the providers and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    private Application app;
    /**
     * Kept in the order a.jpg, b.jpg, which matches the sorted received names a_1.jpg, b_1.jpg, so
     * index i pairs an original with its copy.
     */
    private File[] pictures;
    private File song;
    private File video;
    /**
     * Index 0 is the package labelled Notes and index 1 the one labelled Maps.
     */
    private File[] apks;
    /**
     * Rebuilt in every setUp; tearDown always tears it down.
     */
    private ActivityController<FileExplorerTabActivity> senderController;
    private FileExplorerTabActivity sender;
    /**
     * Stays null until receiverUp runs, and tearDown checks for that; the refusal test sets it
     * back to null after destroying the service itself.
     */
    private ServiceController<TransferService> service;
    private ActivityController<CloneClientActivity> receiverController;
    private CloneClientActivity receiver;

    @Before
    public void setUp() throws Exception {
        // Called again at the end of tearDown, so each test both starts and ends with Peer reset.
        Peer.reset();
        app = RuntimeEnvironment.getApplication();
        HostProvider.install();
        MediaScanner.register(app);
        // Reported mounted, with 50000 free blocks of 4 KiB (50000 × 4096 = 204,800,000 bytes),
        // which is room for the 32 MiB video; the refusal test lowers this to 512 blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(50000);
        // These are static, so values left by an earlier test would otherwise carry over.
        AppGlobals.transferCancelled = false;
        AppGlobals.uiHandler = null;
        // the new phone's default SMS app is this one; the role goes back to the one it had before
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppGlobals.defaultSmsPackage = "com.android.mms";
        // Two inbound rows from one number, dated 1000 and 1001; the sending test expects an SMS
        // count of "2".
        for (int i = 0; i < 2; i++) {
            insert("content://sms/", "address", "5550100", "body", "Hi " + i, "date", 1000L + i, "type", 1L);
        }
        insert("content://browser/bookmarks", "title", "News", "url", "http://news.example/", "bookmark", 1L);
        insert(CallLog.Calls.CONTENT_URI.toString(), "number", "5550101", "date", 2000L, "duration", 30L, "type", 2L);
        // The null second argument is passed as is; this adds the single contact behind the
        // expected contact count of "1".
        new ContactManager(app.getContentResolver(), null).addContact(SDMContact.newBuilder()
                .setStructuredName(SDMStructuredName.newBuilder().setNameGiven("Ann")).build());
        // 3000 and 5000 bytes are under the 1 MiB threshold in write, so both files get seeded
        // random bytes that the byte comparison can tell apart.
        pictures = new File[]{media("Pictures/a.jpg", 3000), media("Pictures/b.jpg", 5000)};
        song = media("Music/s.mp3", 7000);
        // large, so that a Stop can land in the middle of it
        video = media("Movies/v.mp4", 32 << 20);
        // Distinct uids 10101 and 10102; the labels reappear as the received names Notes.apk and
        // Maps.apk.
        apks = new File[]{app("com.example.notes", "Notes", 10101, 11000), app("com.example.maps", "Maps", 10102, 13000)};
        // Runs the media scan broadcasts sent above before the sender screen is created.
        ShadowLooper.idleMainLooper();
        DeviceInfo newPhone = new DeviceInfo();
        // Loopback, so the send reaches the TransferService running in this same process.
        newPhone.setIp(DeviceUtils.ipToInt("127.0.0.1"));
        // An unconnected Socket only serves as the map key for this entry.
        SessionRegistry.sessions.put(new Socket(), newPhone);
        // setup drives the activity through create, start and resume; the test then waits until
        // the select-all area is shown.
        senderController = Robolectric.buildActivity(FileExplorerTabActivity.class).setup();
        sender = senderController.get();
        awaitShown(sender, R.id.file_checkbox_area);
    }

    @After
    public void tearDown() throws Exception {
        senderController.pause().stop().destroy();
        if (receiverController != null) {
            receiverController.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // Disconnects the shared DataSender, so the next test does not start with a connection
        // this one opened.
        DataSender.getInstance(null).disconnect();
        AppGlobals.transferCancelled = false;
        // The list is static; clearing it keeps one test's received files out of the next test's
        // lists.
        ReceivedExplorerFragment.receivedPaths.clear();
        Peer.reset();
    }

    /**
     * The pairs alternate column name and value, and each value is stored through String.valueOf,
     * so 1000L is written as "1000". An odd count of pairs fails with
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    /**
     * Creates any missing parent folders first. Files above 1 MiB (1,048,576 bytes) are sparse.
     * Smaller files are filled by a Random seeded with the size, so a given size always yields the
     * same bytes. Returns the file so calls can be nested.
     */
    private File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        if (size > 1 << 20) {
            RandomAccessFile sparse = new RandomAccessFile(file, "rw");
            sparse.setLength(size);
            sparse.close();
        } else {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        }
        return file;
    }

    private File media(String path, int size) throws Exception {
        File file = write(new File(Environment.getExternalStorageDirectory(), path), size);
        // Asks for a media scan of the new file, which gives it the row in the media store that
        // the category counts and the scanned check rely on.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }

    /**
     * Registers a fake installed package whose source and public source paths both point to a real
     * file of the given size in the app's files folder, and maps the uid to the package name.
     */
    private File app(String packageName, String label, int uid, int size) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = write(new File(app.getFilesDir(), packageName + ".apk"), size);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        return apk;
    }

    /** The receiver's free storage, in 4 KiB blocks. */
    private void space(int blocks) {
        // The total is fixed at 100000 blocks, and free and available blocks are both set to the
        // argument; for example, 512 blocks is 512 × 4096 = 2,097,152 bytes, or 2 MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    /** The new phone has accepted the old one and serves TransferService, whose progress it shows. */
    private void receiverUp() {
        // The service is created but not started. The listener is linked only after the receiver
        // activity has been set up, because it is that activity.
        service = Robolectric.buildService(TransferService.class).create();
        receiverController = Robolectric.buildActivity(CloneClientActivity.class).setup();
        receiver = receiverController.get();
        service.get().setTransferListener(receiver);
    }

    /**
     * The condition is true once the view exists and isShown, meaning it and all its ancestors are
     * visible.
     */
    private void awaitShown(final Activity activity, final int id) throws Exception {
        Peer.await(new Callable<Boolean>() {
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.isShown();
            }
        });
    }

    private static String text(Activity activity, int id) {
        // Fails with NullPointerException if the id is not in the activity's current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row of the category list: 0 SMS, 1 bookmarks, 2 call log, 3 contacts, 4 apps, 5 pictures, 6 music, 7 video. */
    private View row(int position) {
        // The adapter builds a new view for the position, with no view to reuse, so its text shows
        // the adapter's state at the moment of the call.
        ListView list = (ListView) sender.findViewById(R.id.list_category);
        return list.getAdapter().getView(position, null, list);
    }

    private String count(int position) {
        return ((TextView) row(position).findViewById(R.id.file_count)).getText().toString();
    }

    /** Opens an app or media row and picks its first file there, then goes back. */
    private FileItem pickFirst(int position) throws Exception {
        row(position).findViewById(R.id.file_info_layout).performClick();
        // Apps, at position 4, open a plain list; the media rows open an expandable list, and the
        // first child of the first group is taken.
        final boolean apps = position == 4;
        awaitShown(sender, apps ? R.id.file_path_list : R.id.file_expand_list);
        View file;
        if (apps) {
            ListView list = (ListView) sender.findViewById(R.id.file_path_list);
            file = list.getAdapter().getView(0, null, list);
        } else {
            ExpandableListView list = (ExpandableListView) sender.findViewById(R.id.file_expand_list);
            file = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        }
        View checkbox = file.findViewById(R.id.file_checkbox);
        checkbox.performClick();
        back(sender);
        awaitShown(sender, R.id.list_category);
        // The FileItem is read from the checkbox's tag, which the adapter set on the view built
        // above; the tag is still readable after going back.
        return (FileItem) checkbox.getTag();
    }

    /**
     * Back on a screen that leaves it to the activity: the screen before comes back. (Robolectric's
     * Activity.onBackPressed only finishes.)
     */
    private static void back(Activity activity) {
        // Pops the fragment back stack when it has entries, and otherwise falls back to the
        // activity's own back handling.
        if (activity.getFragmentManager().getBackStackEntryCount() > 0) {
            activity.getFragmentManager().popBackStackImmediate();
        } else {
            activity.onBackPressed();
        }
    }

    private void confirm() {
        sender.findViewById(R.id.btn_confirm_send).performClick();
    }

    private void sendAll() throws Exception {
        // Ticks every category and then waits for the completion screen on both phones. If
        // receiverUp was not called, receiver is null and the second wait fails.
        sender.findViewById(R.id.file_checkbox_area).performClick();
        confirm();
        awaitShown(sender, R.id.layout_complete);
        awaitShown(receiver, R.id.layout_complete);
    }

    /** The file names, sorted. In one process the new phone's copy lands beside the original, renamed. */
    private static String[] names(ArrayList<String> paths) {
        String[] names = new String[paths.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(paths.get(i)).getName();
        }
        // Sorting makes the result independent of arrival order; for example, [".../b_1.jpg",
        // ".../a_1.jpg"] becomes ["a_1.jpg", "b_1.jpg"].
        java.util.Arrays.sort(names);
        return names;
    }

    private static String named(ArrayList<String> paths, String name) {
        // Returns the first path whose file name matches, or null when none does.
        for (String path : paths) {
            if (new File(path).getName().equals(name)) {
                return path;
            }
        }
        return null;
    }

    private static boolean sameBytes(File original, String copy) throws Exception {
        // A copy path equal to the original's gives false, so finding the original file itself
        // does not count as a received copy.
        return !original.getPath().equals(copy)
                && java.util.Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    /** The media store row of a file the new phone received. */
    private boolean scanned(Uri table, String path) {
        // Matches the table's DATA column exactly against the absolute path; the result is true
        // when at least one row exists.
        Cursor cursor = app.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    @Test
    public void choosingCategoriesAndSingleFilesUpdatesCountsAndTotal() throws Exception {
        // Ticking the SMS row selects both messages, which shows as "(2/2)".
        row(0).findViewById(R.id.file_checkbox_area).performClick();
        assertEquals("(2/2)", count(0));

        FileItem apk = pickFirst(4);
        // the first app picked starts the action mode, which counts the picks
        assertEquals(app.getString(R.string.totalsizeselectedfile) + ": 1", sender.getActionMode().getTitle());
        FileItem picture = pickFirst(5);

        // The denominator comes from the package list the sender built, not from the two packages
        // added in setUp.
        assertEquals("(1/" + sender.getApps().size() + ")", count(4));
        assertEquals("(1/2)", count(5));
        assertEquals(FileUtils.formatSize(2 + apk.size + picture.size), text(sender, R.id.text_mb_all));
    }

    @Test
    public void sendingFillsTheNewPhoneAndBothShowTheirSummaries() throws Exception {
        receiverUp();

        sendAll();

        int[] counts = {R.id.text_sms_count, R.id.text_bookmark_count, R.id.text_callLog_count,
                R.id.text_contact_count, R.id.text_app_count, R.id.text_photo_count, R.id.text_audio_count,
                R.id.text_video_count};
        // Listed in the same order as the ids above, for SMS, bookmarks, call log, contacts, apps,
        // photos, audio and video.
        String[] expected = {"2", "1", "1", "1", String.valueOf(sender.getApps().size()), "2", "1", "1"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(expected[i], text(sender, counts[i]));
            assertEquals(expected[i], text(receiver, counts[i]));
        }
        assertEquals(app.getString(R.string.Sentfiles), text(sender, R.id.title_text));
        // the progress both showed last: all of the video
        assertEquals("100%", text(sender, R.id.text_send_progress));
        assertEquals("100%", text(receiver, R.id.text_recv_progress));
        // The video is the last file received, and its copy is named with the _1 suffix.
        assertEquals("v_1.mp4", text(receiver, R.id.text_recv_file));
        ArrayList<String> photos = receiver.getFileList(MsgType.SD_TYPE_PHOTO);
        assertArrayEquals(new String[]{"a_1.jpg", "b_1.jpg"}, names(photos));
        for (int i = 0; i < 2; i++) {
            // names(photos)[i] is "a_1.jpg" for i = 0, which pairs with pictures[0], a.jpg.
            String path = named(photos, names(photos)[i]);
            assertTrue(sameBytes(pictures[i], path));
            assertTrue(scanned(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path));
        }
        String received = receiver.getFileList(MsgType.SD_TYPE_AUDIO).get(0);
        assertTrue(sameBytes(song, received));
        assertTrue(scanned(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, received));
        received = receiver.getFileList(MsgType.SD_TYPE_VIDEO).get(0);
        assertTrue(sameBytes(video, received));
        assertTrue(scanned(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, received));
        ArrayList<String> apps = receiver.getFileList(MsgType.SD_TYPE_APP);
        // Received apps are named by their label plus .apk, not by their package name.
        assertTrue(sameBytes(apks[0], named(apps, "Notes.apk")));
        assertTrue(sameBytes(apks[1], named(apps, "Maps.apk")));
    }

    @Test
    public void theNewPhoneBrowsesSelectsDeletesAndOpensWhatItReceived() throws Exception {
        receiverUp();
        sendAll();
        int[] rows = {R.id.linear_complete_photo, R.id.linear_complete_audio, R.id.linear_complete_video,
                R.id.linear_complete_app};
        ArrayList<String> apps = new ArrayList<String>();
        for (FileItem apk : sender.getApps()) {
            apps.add(apk.name + ".apk");
        }
        // Each entry lines up with the row of the same index; the app names are built from the
        // sender's labels and sorted like the shown paths.
        String[][] listed = {{"a_1.jpg", "b_1.jpg"}, {"s_1.mp3"}, {"v_1.mp4"}, names(apps)};
        for (int i = 0; i < rows.length; i++) {
            receiver.findViewById(rows[i]).performClick();
            awaitShown(receiver, R.id.file_path_list);
            ListView list = (ListView) receiver.findViewById(R.id.file_path_list);
            ArrayList<String> shown = new ArrayList<String>();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                shown.add(((FileItem) list.getAdapter().getItem(j)).path);
            }
            assertArrayEquals(listed[i], names(shown));
            // Only the photo list also checks opening and deleting.
            if (i == 0) {
                ListAdapter adapter = list.getAdapter();
                FileItem first = (FileItem) adapter.getItem(0);
                // Clicking a row opens the file with an ACTION_VIEW intent carrying its file URI.
                list.performItemClick(adapter.getView(0, null, list), 0, 0);
                Intent opened = shadowOf(receiver).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(Uri.fromFile(new File(first.path)), opened.getData());

                // Ticking one checkbox brings up the delete bar. Select-all then covers both
                // photos, so after the delete the list is empty and the bar is hidden again.
                adapter.getView(0, null, list).findViewById(R.id.file_checkbox).performClick();
                assertTrue(receiver.findViewById(R.id.delete_operation_bar).isShown());
                receiver.findViewById(R.id.select_all_recevied_files_checkbox).performClick();
                receiver.findViewById(R.id.button_delete_confirm).performClick();
                // Runs the work the delete posted to the main looper before the checks that
                // follow.
                ShadowLooper.idleMainLooper();
                assertFalse(new File(first.path).exists());
                assertEquals(0, list.getAdapter().getCount());
                assertFalse(receiver.findViewById(R.id.delete_operation_bar).isShown());
            }
            // Waits for the completion screen before the next row is clicked.
            back(receiver);
            awaitShown(receiver, R.id.layout_complete);
        }
    }

    @Test
    public void stopEndsTheSendMidway() throws Exception {
        stopMidway(false);
    }

    @Test
    public void theNewPhonesStopEndsTheSendToo() throws Exception {
        stopMidway(true);
    }

    /** Stop, on the old phone or the new one, while the video goes: both show what came before it. */
    private void stopMidway(boolean onTheNewPhone) throws Exception {
        receiverUp();
        sender.findViewById(R.id.file_checkbox_area).performClick();
        confirm();
        Peer.await(new Callable<Boolean>() {
            public Boolean call() {
                View name = sender.findViewById(R.id.text_send_file);
                return name != null && ((TextView) name).getText().toString().equals("v.mp4");
            }
        });

        Activity phone = onTheNewPhone ? receiver : sender;
        // Each phone has its own stop button, and the wait makes sure it is shown before it is
        // clicked.
        int stop = onTheNewPhone ? R.id.btn_recv_stop : R.id.btn_send_stop;
        awaitShown(phone, stop);
        phone.findViewById(stop).performClick();

        awaitShown(sender, R.id.layout_complete);
        awaitShown(receiver, R.id.layout_complete);
        assertEquals(app.getString(R.string.stopsend), text(sender, R.id.title_text));
        assertEquals("2", text(sender, R.id.text_photo_count));
        assertFalse(sender.findViewById(R.id.linear_complete_video).isShown());
        assertEquals("2", text(receiver, R.id.text_photo_count));
        assertFalse(receiver.findViewById(R.id.linear_complete_video).isShown());
        assertTrue(receiver.getFileList(MsgType.SD_TYPE_VIDEO).isEmpty());
    }

    @Test
    public void sendingIsRefusedWithNothingChosenTooLittleSpaceOrTheReceiverGone() throws Exception {
        // No category is ticked yet, so the send is refused with a toast.
        confirm();
        assertEquals(app.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());

        // 2 MB free on the new phone, 32 MB of video chosen
        space(512);
        receiverUp();
        // Row 7 is the video.
        row(7).findViewById(R.id.file_checkbox_area).performClick();
        confirm();
        Peer.await(new Callable<Boolean>() {
            public Boolean call() {
                // The toast's text starts with the free_space string and goes on with more text,
                // so only its prefix is compared.
                return ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.free_space));
            }
        });
        // The category list is still visible, so the sender has stayed on the picking screen.
        assertEquals(View.VISIBLE, sender.findViewById(R.id.list_category).getVisibility());

        // the new phone has left: it takes the connection and drops it
        service.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        service = null;
        ServerSocket bound = null;
        // Tries up to 301 times, 100 ms apart, and rethrows the BindException after the last
        // failure. Reuse-address is set before binding, so a port whose earlier connection is
        // still closing can be bound again.
        for (int i = 0; bound == null; i++) {
            try {
                bound = new ServerSocket();
                bound.setReuseAddress(true);
                bound.bind(new InetSocketAddress("127.0.0.1", FileUtils.SERVER_PORT));
            } catch (java.net.BindException e) {
                // the server's socket goes once its accepting thread has let go of it
                bound = null;
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
        final ServerSocket gone = bound;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Accepts a single connection and closes it at once. An exception here is only
                    // printed, for example when gone.close() below closes the socket while accept
                    // is still waiting.
                    gone.accept().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // The video stays ticked, so this confirm goes past the empty-choice check and reaches the
        // socket that drops the connection.
        confirm();
        Peer.await(new Callable<Boolean>() {
            public Boolean call() {
                return sender.isFinishing();
            }
        });
        gone.close();
        assertEquals(app.getString(R.string.recipient_has_exited), ShadowToast.getTextOfLatestToast());
    }
}
