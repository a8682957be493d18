/*
 * Turns each "action" extra into either immediate work or a job on a single worker thread. The
 * immediate work is setting a cancel flag, arming alarms or cancelling them. A job picks a
 * BackupStorage by the StorageStrategy extra and walks the categories whose bits are set in
 * backupOption. For each one it exports or imports the record XML and moves the media files
 * through the storage's cache. Every job owns a BooleanHolder that its loops poll so they can stop
 * early. Schedules become repeating alarms, and each alarm starts this service again with a
 * doBackup action.
 */
package com.galvador.syncdroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Xml;

import com.galvador.syncdroid.backup.BackupStorage;
import com.galvador.syncdroid.backup.BackupStorage.ItemType;
import com.galvador.syncdroid.backup.DeviceBackupStorage;
import com.galvador.syncdroid.backup.DropboxBackupStorage;
import com.galvador.syncdroid.backup.SdCardBackupStorage;
import com.galvador.syncdroid.backuppath.StorageSettings;
import com.galvador.syncdroid.data.AudioSyncHandler;
import com.galvador.syncdroid.data.BookmarkSyncer;
import com.galvador.syncdroid.data.CallLogSync;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.data.DataProviders;
import com.galvador.syncdroid.data.MediaTransferHandler;
import com.galvador.syncdroid.data.PhotoSync;
import com.galvador.syncdroid.data.SmsHandler;
import com.galvador.syncdroid.data.VideoTransferHandler;

import org.xmlpull.v1.XmlSerializer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

/**
 * Does the backup, restore, delete, schedule and repo-sync work that the screens ask for with the
 * "action" extra. Backups, restores and deletes run one at a time on a worker thread and report to
 * the EXTRA_MESSENGER: arg1 is the progress (0-99, obj the category) or a final code: -1 cancelled,
 * -2 error, -3 nothing to do, -4 name exists, -11 connected to a PC, -12 card removed, -13 too big
 * for the storage, 100 done.
 *
 * A backup is laid out by the storage's BackupPaths: <root>/<name>/<Type>/backupinfo.xml holds the
 * category's records (media: the file list, with each file beside it as <path>.bkp), and
 * <root>/<name>/backupinfo.xml the backup's date, note and per-category sizes.
 */
public class LocalBackupService extends Service {

    /**
     * A media file's path and its MD5, as a backup records them.
     */
    public static class FileRecord {
        public String path;
        public String md5;

        public void clear() {
            path = null;
            md5 = null;
        }
    }

    /**
     * Every accepted action must begin with this prefix; onStartCommand strips it, so
     * "com.galvador.syncdroid.doBackup" becomes doBackup.
     */
    private static final String ACTION = "com.galvador.syncdroid.";
    /**
     * The strategy value the repo sync uses; openStorage maps it to SdCardBackupStorage, and
     * storageMissing does not check it.
     */
    private static final int REPO = 0;
    /**
     * Appended to a category folder for its record file, and to the package folder for the
     * backup's summary.
     */
    private static final String INFO = "/backupinfo.xml";

    // Categories in screen order: backupOption bit, storage type, size tag, label.
    private static final int[] BITS = {0x1, 0x2, 0x4, 0x8, 0x20, 0x10, 0x80, 0x40};
    /**
     * TYPES, BYTES_TAGS and LABELS must keep the length and order of BITS, because index i links
     * them. For example, bit 0x10 sits at index 5 and means IT_PHOTO, and bit 0x20 sits at index 4
     * and means IT_AUDIO.
     */
    private static final ItemType[] TYPES = {ItemType.IT_SMS, ItemType.IT_BOOKMARK,
            ItemType.IT_CALLLOG, ItemType.IT_CONTACT, ItemType.IT_AUDIO, ItemType.IT_PHOTO,
            ItemType.IT_PHOTO_DCIM, ItemType.IT_VIDEO};
    private static final String[] BYTES_TAGS = {"SmsBytes", "BookmarkBytes", "CallLogBytes",
            "ContactBytes", "AudioBytes", "PhotoBytes", "PhotoDcimBytes", "VideoBytes"};
    private static final int[] LABELS = {R.string.option_sms, R.string.option_bookmark,
            R.string.option_callLog, R.string.option_contact, R.string.option_audio,
            R.string.option_photo, R.string.option_photo_dcim, R.string.option_video};

    /**
     * One HandlerThread runs every job in turn, so a second request waits until the first returns
     * from runJob.
     */
    HandlerThread worker;
    Handler workHandler;
    /** The cancel flag of the job queued last; the cancel actions set it. */
    private volatile BooleanHolder cancelFlag = new BooleanHolder(false);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("LocalBackupService");
        worker.start();
        // The handler is bound to the worker's looper, so each posted Runnable runs off the main
        // thread.
        workHandler = new Handler(worker.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops jobs still queued; a job already running goes on until it
        // returns.
        worker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; results travel back through the Messenger
        // carried in the intent.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        // Intents without the prefix are ignored, and so are intents with no action extra at all.
        if (action == null || !action.startsWith(ACTION)) {
            return START_NOT_STICKY;
        }
        // Everything after the prefix is matched exactly, so the comparisons below use the short
        // names.
        action = action.substring(ACTION.length());
        if (action.equals("cancelBackup") || action.equals("cancelRestore")
                || action.equals("cancelDeletePackage")) {
            // Only the holder of the job queued most recently is set; a job queued before it keeps
            // its own holder and runs on.
            cancelFlag.setTrue();
        } else if (action.equals("storagePathChanged")) {
            // Nothing to do: each job reads StorageSettings when it runs.
        } else if (action.equals("scheduledBackup")) {
            // The schedule is built from the extras. A missing period stays 0, and armSchedule
            // then does nothing.
            ScheduleManager.Schedule schedule = new ScheduleManager.Schedule();
            schedule.name = intent.getStringExtra("scheduleName");
            schedule.note = intent.getStringExtra("backupNote");
            schedule.option = intent.getIntExtra("backupOption", 0);
            schedule.firstExecute = intent.getLongExtra("scheduledFirstExecuteTime", 0);
            schedule.period = intent.getLongExtra("scheduledPeriod", 0);
            armSchedule(schedule);
        } else if (action.equals("cancelScheduledBackup")) {
            // PendingIntent matching ignores extras, so an intent built with option 0 and no note
            // still finds the alarm armed for that name and cancels it.
            getAlarmManager().cancel(scheduleIntent(intent.getStringExtra("scheduleName"), 0, null));
        } else if (action.equals("prepare")) {
            // Arms every saved schedule again; arming with an equal PendingIntent replaces the
            // alarm already set for it.
            ScheduleManager manager = ScheduleManager.getInstance();
            manager.loadAll();
            for (int i = 0; i < manager.getCount(); i++) {
                armSchedule(manager.getSchedule(i));
            }
        } else {
            final String job = action;
            // Each job gets a fresh holder, stored in cancelFlag before posting. A cancel that
            // arrives after this point reaches the job even while it still waits in the queue.
            final BooleanHolder cancel = new BooleanHolder(false);
            cancelFlag = cancel;
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    runJob(job, intent, cancel);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The alarm starts this service with a backup of the schedule's categories, named after the
     * schedule and the time it runs.
     */
    private PendingIntent scheduleIntent(String name, int option, String note) {
        Intent intent = new Intent(this, LocalBackupService.class);
        // The action makes each schedule's PendingIntent distinct. Matching ignores extras and the
        // request code is always 0, so without it all schedules would share one PendingIntent.
        intent.setAction("schedule:" + name);
        intent.putExtra("action", ACTION + "doBackup");
        intent.putExtra("scheduleName", name);
        intent.putExtra("backupOption", option);
        intent.putExtra("backupNote", note);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a changed option
        // or note takes effect when the schedule is armed again.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void armSchedule(ScheduleManager.Schedule schedule) {
        // A schedule with no name or no positive period is skipped; with a period of 0 the
        // catch-up loop below would never end.
        if (schedule.name == null || schedule.period <= 0) {
            return;
        }
        // A first run already past moves on by whole periods, so arming does not fire at once.
        long first = schedule.firstExecute;
        // Example: with firstExecute 1000, period 500 and now 2200, first becomes 1500, then 2000,
        // then 2500, and the alarm first fires at 2500.
        while (first < System.currentTimeMillis()) {
            first += schedule.period;
        }
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device when the alarm fires.
        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, first, schedule.period,
                scheduleIntent(schedule.name, schedule.option, schedule.note));
    }

    /** Sends progress and results to the screen that started the job, if it gave a Messenger. */
    private static class Reply {
        final Messenger messenger;

        Reply(Messenger messenger) {
            this.messenger = messenger;
        }

        void send(int arg1, Object obj) {
            // A job started without EXTRA_MESSENGER still runs; only its reports are dropped.
            if (messenger == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.arg1 = arg1;
            msg.obj = obj;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged; the job keeps running and reports nothing it
                // missed.
                AppGlobals.logException(e, "reply failed");
            }
        }
    }

    private void runJob(String job, Intent intent, BooleanHolder cancel) {
        Reply reply = new Reply((Messenger) intent.getParcelableExtra("EXTRA_MESSENGER"));
        int option = intent.getIntExtra("backupOption", 0);
        // Without the extra the strategy is 1. openStorage maps 1 to DeviceBackupStorage, and
        // storageMissing checks the storage path for it.
        int strategy = intent.getIntExtra("StorageStrategy", 1);
        String key = intent.getStringExtra("backupSpManager");
        DataProviders data = null;
        if (key != null) {
            // The screen hands over the lists it prepared under this key. Removing the entry at
            // once means each handoff serves one job only.
            data = (DataProviders) BackupSpManager.getInstance().get(key);
            BackupSpManager.getInstance().remove(key);
        }
        if (data == null) {
            data = new DataProviders();
        }
        // The PC sync uses the same providers, so nothing runs while a PC is connected.
        if (AppGlobals.tcpSocketConnected) {
            // A connected PC ends the job with -11 before any storage is opened, so nothing is
            // written or removed.
            reply.send(-11, null);
            return;
        }
        int result;
        try {
            if (job.equals("doBackup")) {
                String name = intent.getStringExtra("backupName");
                // A scheduled run carries no backupName, so the name becomes the schedule name, an
                // underscore and the local time to the second. Runs in different seconds therefore
                // get different names.
                if (name == null) {
                    name = intent.getStringExtra("scheduleName") + "_"
                            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis());
                }
                result = backup(name, intent.getStringExtra("backupNote"),
                        intent.getBooleanExtra("isForce", false), option, strategy, data, cancel, reply);
            } else if (job.equals("doRestore")) {
                result = restore(intent.getStringExtra("backupName"), option, strategy, data, cancel, reply);
            } else if (job.equals("deleteBackupPackage")) {
                result = delete(intent.getStringArrayExtra("backupNameToDelete"), option, strategy, cancel);
            } else if (job.equals("syncToRepo")) {
                // The repo sync always overwrites the backup named "repo", with all eight bits
                // (0xff), on REPO storage.
                result = backup("repo", "", true, 0xff, REPO, data, cancel, reply);
            } else if (job.equals("syncFromRepo")) {
                result = restore("repo", 0xff, REPO, data, cancel, reply);
            } else {
                // An unknown job returns without sending any reply.
                return;
            }
        } catch (Exception e) {
            AppGlobals.logException(e, job + " failed");
            // Any exception from the job becomes the final code -2.
            result = -2;
        }
        // Each job that gets here sends exactly one final code, after any progress messages.
        reply.send(result, null);
    }

    private BackupStorage openStorage(int strategy) {
        // 2 selects the Dropbox storage and REPO the SD card storage; any other value, including
        // the default 1, selects the device storage.
        if (strategy == 2) {
            return new DropboxBackupStorage();
        } else if (strategy == REPO) {
            return new SdCardBackupStorage();
        }
        return new DeviceBackupStorage();
    }

    /** A card that is gone makes -12 for the SD-card strategy. */
    private boolean storageMissing(int strategy) {
        // Only strategy 1 is checked: the configured storage path must exist, or the job ends with
        // -12. The other strategies pass without this check.
        return strategy == 1 && !new File(StorageSettings.getInstance().getStoragePath()).exists();
    }

    private int backup(String name, String note, boolean isForce, int option, int strategy,
                       DataProviders data, final BooleanHolder cancel, Reply reply) {
        // No category bit means -3 before any storage is opened.
        if (option == 0) {
            return -3;
        }
        if (storageMissing(strategy)) {
            return -12;
        }
        BackupStorage storage = openStorage(strategy);
        // The type paths and clearPackageData used below are taken after this root is set.
        storage.setRootPath(name);
        // An existing backup of the same name is overwritten only when isForce is set; otherwise
        // the result is -4.
        if (storage.hasItem(name) && !isForce) {
            return -4;
        }
        // Holds one size per category in index order. Unselected categories stay 0 and are written
        // as 0 in the summary.
        long[] bytes = new long[BITS.length];
        int result = 100;
        // The loop stops at the first category whose export returns anything but 100.
        for (int i = 0; i < BITS.length && result == 100; i++) {
            if ((option & BITS[i]) == 0) {
                continue;
            }
            // Progress is the category's share of the eight. With option 0x21, SMS at index 0
            // sends 0, and audio at index 4 sends 4*100/8 = 50.
            reply.send(i * 100 / BITS.length, getString(LABELS[i]));
            storage.clearCache(TYPES[i]);
            String dir = storage.getTypePath(TYPES[i]);
            // The folder must exist before the exporters write the record file into it.
            new File(dir).mkdirs();
            result = export(i, data, dir + INFO, storage, cancel, bytes);
            // The record file's own size is added here; for media it goes on top of the file total
            // that export stored in bytes[i].
            bytes[i] += new File(dir + INFO).length();
        }
        // Text categories export without polling the flag, so a cancel that came during them is
        // turned into -1 here.
        if (result == 100 && cancel.getValue()) {
            result = -1;
        }
        // The info files go up with the package folder (Dropbox; the card storages keep them).
        if (result == 100) {
            String dir = storage.getTypePath(ItemType.IT_PACKAGE);
            if (!writeBackupInfo(dir + INFO, note, bytes)
                    || !storage.backupItem(null, ItemType.IT_PACKAGE, null)) {
                result = -2;
            }
        }
        if (result != 100) {
            // A failed, cancelled or too-large backup has its partly written package removed.
            storage.clearPackageData();
            return result;
        }
        // Records the name with BackupNameTracker (the storage's "deleteItem" adds it).
        storage.deleteItem(name);
        return 100;
    }

    /**
     * Writes one category into xmlPath through the data lists' own export code: the user's
     * selection when the screen loaded that list, else everything on the device. Media files are
     * copied beside it by the storage and their bytes added to bytes[i]. Returns 100, or the code
     * that stops the backup.
     */
    private int export(int i, DataProviders data, String xmlPath, BackupStorage storage,
                       final BooleanHolder cancel, long[] bytes) {
        ContentResolver cr = getContentResolver();
        boolean ok;
        String[] paths = null;
        String tag = null;
        // Each text category uses the provider the screen loaded, or else a fresh one. Each media
        // category only collects its paths here; the files are copied below.
        switch (TYPES[i]) {
            case IT_SMS:
                SmsHandler sms = data.hasSmsHandler() ? data.getSmsHandler() : null;
                if (sms == null) {
                    // With no loaded handler, a new one loads its items before exporting.
                    sms = new SmsHandler(cr, null);
                    sms.loadItems();
                }
                ok = sms.exportToXml(xmlPath);
                break;
            case IT_BOOKMARK:
                ok = data.hasBookmarkExporter() ? data.getBookmarkExporter().exportToXml(xmlPath)
                        : new BookmarkSyncer(cr, null).exportToXml(xmlPath);
                break;
            case IT_CALLLOG:
                ok = data.hasCallHistory() ? data.getCallHistory().exportToXml(xmlPath)
                        : new CallLogSync(cr, null).exportToXml(xmlPath);
                break;
            case IT_CONTACT:
                ok = data.hasContactList() ? data.getContactList().exportToXml(xmlPath)
                        : new ContactManager(cr, null).exportToXml(xmlPath);
                break;
            case IT_AUDIO:
                tag = "audio";
                paths = data.hasAudioFileList() ? data.getAudioFileList().getAudioPathArray()
                        : new AudioSyncHandler(cr, null).listAudioPathArray();
                ok = true;
                break;
            case IT_PHOTO:
                tag = "photo";
                paths = data.hasPhotoFileList() ? data.getPhotoFileList().listPhotoPaths(false)
                        : new PhotoSync(cr, null, false).queryPhotoPaths(false);
                ok = true;
                break;
            case IT_PHOTO_DCIM:
                tag = "photo";
                paths = data.hasDcimPhotoFileList() ? data.getDcimPhotoFileList().listPhotoPaths(true)
                        : new PhotoSync(cr, null, true).queryPhotoPaths(true);
                ok = true;
                break;
            default:
                tag = "video";
                paths = data.hasVideoFileList() ? data.getVideoFileList().listVideoPaths()
                        : new VideoTransferHandler(cr, null).queryVideoPaths();
                ok = true;
                break;
        }
        if (!ok) {
            return -2;
        }
        // Text categories end here, and so do media lists that came back null; no files are copied
        // for them.
        if (paths == null) {
            return cancel.getValue() ? -1 : 100;
        }
        // Null paths are skipped alike in this total, in the copy loop and in the written list.
        long total = 0;
        for (String path : paths) {
            if (path != null) {
                total += new File(path).length();
            }
        }
        // Example: three files of 1,000,000 bytes against a total space of 2,500,000 give -13
        // before anything is copied.
        if (total > storage.getTotalSpace()) {
            return -13;
        }
        // The media total is stored now; backup later adds the list file's length to it.
        bytes[i] = total;
        FileUtils.CopyCallback callback = copyUnlessCancelled(cancel);
        ProgressListener listener = new ProgressListener() {
            @Override
            public boolean onProgress(long x, long y) {
                return !cancel.getValue();
            }
        };
        for (String path : paths) {
            if (cancel.getValue()) {
                return -1;
            }
            // Each file is first copied into the storage's cache and then stored by backupItem. A
            // false from either step stops the category, with -1 when a cancel caused it and -2
            // otherwise.
            if (path != null && (!storage.copyToCache(path, TYPES[i], callback)
                    || !storage.backupItem(path, TYPES[i], listener))) {
                return cancel.getValue() ? -1 : -2;
            }
        }
        // The list is written only after every file was stored, with an MD5 for each file.
        return writeFileList(xmlPath, tag, paths, true) ? 100 : -2;
    }

    /** A copy callback that stops the copy once the job is cancelled. */
    private static FileUtils.CopyCallback copyUnlessCancelled(final BooleanHolder cancel) {
        return new FileUtils.CopyCallback() {
            @Override
            public boolean onProgress(long currentByte, long totalByte) {
                // Returning false asks the copy to stop, which happens once the job's flag is set.
                return !cancel.getValue();
            }
        };
    }

    private int restore(String name, int option, int strategy, DataProviders data,
                        final BooleanHolder cancel, Reply reply) {
        if (option == 0) {
            return -3;
        }
        if (storageMissing(strategy)) {
            return -12;
        }
        BackupStorage storage = openStorage(strategy);
        storage.setRootPath(name);
        // Stays false when no selected category has a record file in this backup, and the restore
        // then returns -3.
        boolean any = false;
        for (int i = 0; i < BITS.length; i++) {
            if ((option & BITS[i]) == 0) {
                continue;
            }
            if (cancel.getValue()) {
                return -1;
            }
            String xml = storage.getTypePath(TYPES[i]) + INFO;
            // A selected category missing from this backup is skipped without a progress message.
            if (!new File(xml).exists()) {
                continue;
            }
            any = true;
            reply.send(i * 100 / BITS.length, getString(LABELS[i]));
            // Lists the screen did not load are read from the backup, all items selected.
            String[] paths = null;
            // Each text category is written back to the device right here; each media category
            // only yields the list of paths to bring back.
            switch (TYPES[i]) {
                case IT_SMS:
                    if (!data.hasSmsHandler()) data.getSmsHandler().importXml(xml);
                    data.getSmsHandler().sendMessages();
                    break;
                case IT_BOOKMARK:
                    if (!data.hasBookmarkExporter()) data.getBookmarkExporter().importBookmarks(xml);
                    data.getBookmarkExporter().sendSelectedBookmarks();
                    break;
                case IT_CALLLOG:
                    if (!data.hasCallHistory()) data.getCallHistory().importXml(xml);
                    data.getCallHistory().sendCallLogs();
                    break;
                case IT_CONTACT:
                    if (!data.hasContactList()) data.getContactList().importXml(xml);
                    data.getContactList().sendContacts();
                    break;
                case IT_AUDIO:
                    if (!data.hasAudioFileList()) data.getAudioFileList().loadFromPath(xml);
                    paths = data.getAudioFileList().getAudioPathArray();
                    break;
                case IT_PHOTO:
                    if (!data.hasPhotoFileList()) data.getPhotoFileList().loadPhotoFiles(xml);
                    paths = data.getPhotoFileList().listPhotoPaths(false);
                    break;
                case IT_PHOTO_DCIM:
                    if (!data.hasDcimPhotoFileList()) data.getDcimPhotoFileList().loadDcimPhotoFiles(xml);
                    paths = data.getDcimPhotoFileList().listPhotoPaths(true);
                    break;
                default:
                    if (!data.hasVideoFileList()) data.getVideoFileList().loadVideoFiles(xml);
                    paths = data.getVideoFileList().listVideoPaths();
                    break;
            }
            // Text categories end here, and a media list with no paths brings nothing back.
            if (paths == null) {
                continue;
            }
            FileUtils.CopyCallback callback = copyUnlessCancelled(cancel);
            DownloadProgressListener listener = new DownloadProgressListener() {
                @Override
                public boolean onDownloadProgress(long progress, long total) {
                    return !cancel.getValue();
                }
            };
            // Each file goes back to where it came from: Dropbox downloads it there, the card
            // storages copy it back from <path>.bkp.
            for (String path : paths) {
                if (cancel.getValue()) {
                    return -1;
                }
                // A file that restoreItem does not fetch is skipped, and the restore still ends
                // with 100.
                if (path != null && storage.restoreItem(path, TYPES[i], listener)) {
                    storage.restoreFromCache(path, TYPES[i], callback);
                    MediaTransferHandler.scanMediaFile(path);
                }
            }
        }
        // A cancel after the last file still reports -1 instead of 100.
        if (cancel.getValue()) {
            return -1;
        }
        return any ? 100 : -3;
    }

    /**
     * Removes whole backups (backupOption 0xff) or single categories (their bits), and with the
     * messages also the backup's mms_tmp folder (FragmentPackagesToManage removes it itself for
     * whole card backups).
     */
    private int delete(String[] names, int option, int strategy, BooleanHolder cancel) {
        // A missing name list or no bits gives -3; null names inside the list are skipped.
        if (names == null || option == 0) {
            return -3;
        }
        BackupStorage storage = openStorage(strategy);
        for (String name : names) {
            if (name == null) {
                continue;
            }
            if (cancel.getValue()) {
                return -1;
            }
            storage.setRootPath(name);
            // With all eight bits set the whole backup goes. Any other mix, such as 0x21, removes
            // only those categories and keeps the package.
            if ((option & 0xff) == 0xff) {
                storage.clearPackageData();
                // For Dropbox the name is unreserved in BackupNameTracker; for the other
                // strategies it is removed.
                if (strategy == 2) {
                    BackupNameTracker.getInstance().unreserveName(name);
                } else {
                    BackupNameTracker.getInstance().removeName(name);
                }
            } else {
                for (int i = 0; i < BITS.length; i++) {
                    if ((option & BITS[i]) != 0) {
                        storage.clearCache(TYPES[i]);
                    }
                }
                // With option 0x21, for example, SmsBytes and AudioBytes become 0 while the other
                // sizes stay.
                clearInfoSizes(storage.getTypePath(ItemType.IT_PACKAGE) + INFO, option);
                storage.backupItem(null, ItemType.IT_PACKAGE, null);   // Dropbox: the changed info file goes up
            }
            // The folder goes when the SMS bit is set, except for a whole backup on strategy 1. So
            // 0xff on strategy 1 keeps it, while 0x1 on strategy 1 and 0xff on strategy 2 remove
            // it.
            if ((option & 0x1) != 0 && (strategy != 1 || (option & 0xff) != 0xff)) {
                FileUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/"
                        + AppGlobals.appFolderName + "/mms_tmp/" + name));
            }
        }
        return 100;
    }

    /** Sets the removed categories' sizes to 0 in the info file, so the screens' totals drop them. */
    private static void clearInfoSizes(String xmlPath, int option) {
        File file = new File(xmlPath);
        // A backup with no summary file is left as it is.
        if (!file.exists()) {
            return;
        }
        FileWriter writer = null;
        try {
            // The whole summary is read into memory and decoded as UTF-8, the encoding
            // writeBackupInfo declares.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            String text = new String(data, "UTF-8");
            for (int i = 0; i < BITS.length; i++) {
                if ((option & BITS[i]) != 0) {
                    // The pattern needs the number directly between the tag and the next '<', as
                    // writeBackupInfo writes it; <AudioBytes>52340< becomes <AudioBytes>0<.
                    text = text.replaceAll("<" + BYTES_TAGS[i] + ">\\d+<", "<" + BYTES_TAGS[i] + ">0<");
                }
            }
            // The file is overwritten only after every replacement is made in memory.
            writer = new FileWriter(file);
            writer.write(text);
            writer.close();
        } catch (Exception e) {
            AppGlobals.logException(e, "update backup info failed");
            // A failure here is only logged, and delete still reports 100.
            closeQuietly(writer);
        }
    }

    /** Closes c if it is open, ignoring a failure to close. */
    private static void closeQuietly(Closeable c) {
        // A null writer means the failure came before the file was opened.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /** The info file that the restore, manage and sync screens read back. */
    private static boolean writeBackupInfo(String xmlPath, String note, long[] bytes) {
        FileWriter writer = null;
        try {
            // The package folder is created in case no category folder under it has been made.
            new File(xmlPath).getParentFile().mkdirs();
            writer = new FileWriter(xmlPath);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "BackupInfo");
            serializer.startTag("", "backupDate");
            // The date is the time this summary is written, in epoch milliseconds, not the time
            // the backup began.
            serializer.text("" + System.currentTimeMillis());
            serializer.endTag("", "backupDate");
            serializer.startTag("", "note");
            serializer.text(note == null ? "" : note);
            serializer.endTag("", "note");
            // All eight size tags are always written in index order, so clearInfoSizes finds each
            // tag it may need to zero.
            for (int i = 0; i < BYTES_TAGS.length; i++) {
                serializer.startTag("", BYTES_TAGS[i]);
                serializer.text("" + bytes[i]);
                serializer.endTag("", BYTES_TAGS[i]);
            }
            serializer.endTag("", "BackupInfo");
            serializer.endDocument();
            // Closing writes out the buffered data; true is returned only after close succeeds.
            writer.close();
            return true;
        } catch (Exception e) {
            AppGlobals.logException(e, "write backup info failed");
            closeQuietly(writer);
            return false;
        }
    }

    /**
     * Writes a media list in the form the media lists read back: <tag><path/><md5/></tag> per
     * file. Null paths are skipped.
     */
    static boolean writeFileList(String xmlPath, String tag, String[] paths, boolean withMd5) {
        FileWriter writer = null;
        try {
            // Any list an earlier backup left at this path is overwritten.
            writer = new FileWriter(xmlPath);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "FileRecords");
            for (String path : paths) {
                if (path == null) {
                    continue;
                }
                serializer.startTag("", tag);
                serializer.startTag("", "path");
                serializer.text(path);
                serializer.endTag("", "path");
                if (withMd5) {
                    serializer.startTag("", "md5");
                    // Each file is read again to hash it, so the MD5 is taken from the source file
                    // as it is when the list is written.
                    serializer.text(FileUtils.md5(path));
                    serializer.endTag("", "md5");
                }
                serializer.endTag("", tag);
            }
            serializer.endTag("", "FileRecords");
            serializer.endDocument();
            writer.close();
            return true;
        } catch (Exception e) {
            AppGlobals.logException(e, "write file list failed");
            // A false here makes export return -2, which fails the whole backup.
            closeQuietly(writer);
            return false;
        }
    }
}
