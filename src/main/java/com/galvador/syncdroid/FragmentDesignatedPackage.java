/*
 * Lists what one named backup contains, one row per data kind, and lets the user delete single
 * kinds from it either on local storage or on Dropbox. onCreate reads the sizes from the
 * arguments, checkExistingFiles sets optionMask from which info files exist, buildOptions turns
 * the mask into eight OptionItem rows, and OptionAdapter draws a summary row above them. A delete
 * button changes the row at once, records it in pendingIndex and pendingSize, and starts
 * LocalBackupService. The service reports back through messageHandler, which restores the row if
 * the delete was cancelled or failed. For Dropbox, an unlinked account is linked first, and
 * onResume undoes the row if linking did not succeed.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

import junit.framework.Assert;

import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.StorageSettings;
import com.galvador.syncdroid.data.BookmarkExporter;
import com.galvador.syncdroid.data.DataProviders;
import com.galvador.syncdroid.data.SmsHandler;

public class FragmentDesignatedPackage extends ListFragment implements DropboxManager.AuthCallback, SpProgressDialog.DismissListener {

    private static final String TAG = FragmentDesignatedPackage.class.getSimpleName();
    /**
     * One list row: its text, its icon, whether its delete button is shown, the data-kind bit sent
     * to the service, and the byte count shown for it.
     */
    private class OptionItem {
        String title;
        String description;
        int iconRes = 0;
        boolean enabled = true;
        int flag = 0;
        long size = 0;
    };
    // bit flags of the data kinds found in the backup
    private int optionMask = 0;
    private String backupName = "";
    private DropboxManager backupHelper = new DropboxManager();
    private LayoutInflater inflater = null;

    private DataProviders backupData = new DataProviders();
    private BackupPaths sp = StorageSettings.getInstance();
    // 1: local storage, 2: Dropbox
    private int storageStrategy = 1;

    private WeakReference<SpProgressDialog> dialogRef = null;
    /**
     * Receives replies from LocalBackupService through the Messenger put in the delete intent.
     * arg1 carries either a final status or a progress value.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            String str = null;
            // Only -1, -2, -3 and 100 are final statuses. Any other arg1 falls through and is
            // treated as progress for the dialog.
            switch (msg.arg1) {
                case -1:
                    str = new String("user cancel");
                    break;
                case -2:
                    str = new String("error");
                    break;
                case -3:
                    str = new String("nothing to backup");
                    break;
                case 100:
                    str = new String("complete!");
                    break;
                default:
                    break;
            }

            if (null != str) {
                // A cancel (-1) or error (-2) puts the deleted row's size and button back.
                // "Nothing to backup" (-3) and complete (100) keep the change and just clear
                // pendingIndex.
                if (-1 == msg.arg1 || -2 == msg.arg1) restorePending(); else pendingIndex = -1;
                if (null != AppGlobals.appContext) Toast.makeText(AppGlobals.appContext, str, Toast.LENGTH_SHORT).show();

                // Only a weak reference is held, so the dialog may already be gone. In that case
                // there is nothing to dismiss.
                SpProgressDialog dlg = dialogRef.get();
                if (null != dlg) dlg.dismiss();
                return;
            }

            SpProgressDialog pDialog = dialogRef.get();
            if (null != pDialog) {
                pDialog.setProgress(msg.arg1);

                Object obj = msg.obj;
                if (obj instanceof String) {
                    pDialog.setMessage((String) obj);
                }
            }
        };
    };

    /**
     * Display order is sms, bookmark, call log, contact, audio, photo, DCIM photo, video. Their
     * flags are 1, 2, 4, 8, 32, 16, 128, 64, so the photo and audio bits do not follow the array
     * order.
     */
    private OptionItem[] options = new OptionItem[8];
    Vector<OptionItem> optionList = new Vector<OptionItem>();

    private String backupNote = "";
    private long   backupTime = 0;

    /**
     * Per-kind byte counts come from the fragment arguments. totalBytes is their sum and is also
     * changed by deletes and restores.
     */
    long smsBytes;
    long bookmarkBytes;
    long callLogBytes;
    long contactBytes;
    long audioBytes;
    long photoBytes;
    long photoDcimBytes;
    long videoBytes;
    long totalBytes;
    /**
     * Flag of the row being deleted. The delete intents send it to the service as "backupOption".
     */
    int backupOption = 0;
    // Row whose state was changed for the delete in progress, and the size it showed before.
    private int pendingIndex = -1;
    /**
     * The size the pending row showed before the delete; restorePending adds it back.
     */
    private long pendingSize = 0;

    /**
     * Undoes the change made when the delete button was pressed. Example: the call-log row showed
     * 4096 and the total was 10000, so the click left 0 and 5904. This puts back 4096 and 10000
     * and re-enables the button. With no pending row it does nothing, so a second call is
     * harmless.
     */
    private void restorePending() {
        if (pendingIndex < 0) return;
        options[pendingIndex].enabled = true;
        options[pendingIndex].size = pendingSize;
        totalBytes += pendingSize;
        pendingIndex = -1;
        ((OptionAdapter)getListAdapter()).notifyDataSetChanged();
    }

    private void startDelete() {
        // Strategy 1 deletes on local storage at once. Strategy 2 needs a linked Dropbox account.
        // Any other value starts nothing, and the row stays changed.
        if (1 == storageStrategy) {
            deleteLocal();
        } else if (2 == storageStrategy) {
            if (backupHelper.isLinked()) {
                deleteRemote();
            } else {
                // do login here
                backupHelper.setAuthListener(this);
                backupHelper.startAuthentication(getActivity());
            }
        }
    }

    /**
     * Holds the summary row's time and size views so that later refreshes update them without
     * looking them up again.
     */
    class ViewHolder {
        public TextView timeText;
        public TextView sizeText;
    }

    class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One summary row plus the eight entries of options.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the summary layout and the option layout from being passed to
            // each other as convertView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {

                ViewHolder holder = null;

                if (convertView == null) {

                    holder = new ViewHolder();
                    // Name, note and icon are set only when the view is first inflated. Size and
                    // time below are rewritten on every call, so deletes and restores show up in
                    // the total.
                    convertView = inflater.inflate(R.layout.item_restore_summary, null);

                    ImageView img_package = (ImageView)convertView.findViewById(R.id.image_package);
                    img_package.setImageResource(R.drawable.restore_image);

                    TextView txt_name = (TextView)convertView.findViewById(R.id.backup_name);
                    txt_name.setText(backupName);

                    TextView txt_note = (TextView)convertView.findViewById(R.id.backup_note);
                    txt_note.setText(backupNote);
                    // An empty note hides its view rather than leaving a blank line.
                    if (backupNote.length() <= 0) {
                        txt_note.setVisibility(View.GONE);
                    }

                    Time time = new Time(Time.getCurrentTimezone());
                    time.set(backupTime);
                    holder.timeText = (TextView)convertView.findViewById(R.id.backup_time);
                    holder.timeText.setText(time.format("%Y.%m.%d %H:%M"));

                    holder.sizeText = (TextView)convertView.findViewById(R.id.backup_MB);
                    holder.sizeText.setText(FileUtils.formatSize(totalBytes));

                    convertView.setTag(holder);
                } else {

                    holder = (ViewHolder)convertView.getTag();
                }

                holder.sizeText.setText(FileUtils.formatSize(totalBytes));

                Time time = new Time(Time.getCurrentTimezone());
                time.set(backupTime);

                holder.timeText.setText(time.format("%Y.%m.%d %H:%M"));
                return convertView;
            }

            // List positions 1 to 8 map to options indexes 0 to 7.
            position--;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_manage_designated_package_option, null);
            }

            // A final copy of the index, which the click listener below captures.
            final int index = position;
            ImageView imageview = (ImageView)convertView.findViewById(R.id.image_option);
            imageview.setImageResource(options[index].iconRes);

            TextView checkbox = (TextView)convertView.findViewById(R.id.checkbox_item_name);
            checkbox.setText(options[index].title);

            TextView size = (TextView)convertView.findViewById(R.id.extraText);
            size.setText(FileUtils.formatSize(options[index].size));

            final Button btn = (Button)convertView.findViewById(R.id.button_delete);
            // INVISIBLE, not GONE, so disabled rows keep the same layout as enabled ones.
            if (options[index].enabled == false) {
                btn.setVisibility(View.INVISIBLE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is changed before the service starts. pendingIndex and
                        // pendingSize let restorePending undo it if the delete is cancelled,
                        // fails, or Dropbox linking does not finish.
                        pendingIndex = index;
                        pendingSize = options[index].size;
                        options[index].enabled = false;
                        backupOption = options[index].flag;
                        totalBytes -= options[index].size;
                        options[index].size = 0;

                        // Redraws both this row and the summary total right away.
                        OptionAdapter.this.notifyDataSetChanged();
                        startDelete();
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            return super.isEnabled(position);
        }
    }

    /**
     * Runs after checkExistingFiles: a kind whose bit is not set in optionMask gets a hidden
     * delete button and size 0. The description text depends on storageStrategy, so
     * setStorageStrategy must be called before onCreate for it to apply.
     */
    private void buildOptions(){

        OptionItem option = null;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_sms;
        option.title = getString(R.string.option_sms);
        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_sms_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_sms_dropbox_desc);
        } else {
            option.description = "Delete sms";
        }

        // Only this row and the bookmark row differ in the order they set size and enabled. All
        // eight rows test their own flag bit the same way.
        if ((optionMask & 1) > 0) {
            option.enabled = true;
            option.size = smsBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 1;
        options[0] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_bookmark;
        option.title = getString(R.string.option_bookmark);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_bookmark_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_bookmark_dropbox_desc);
        } else {
            option.description = "Delete bookmark";
        }

        if ((optionMask & 2) > 0) {
            option.size = bookmarkBytes;
            option.enabled = true;
        } else {
            option.enabled = false;
        }

        option.flag = 2;
        options[1] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_calllog;
        option.title = getString(R.string.option_callLog);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_calllog_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_calllog_dropbox_desc);
        } else {
            option.description = "Delete call history";
        }
        if ((optionMask & 4) > 0) {
            option.enabled = true;
            option.size = callLogBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 4;
        options[2] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_contact;
        option.title = getString(R.string.option_contact);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_contact_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_contact_dropbox_desc);
        } else {
            option.description = "Delete contact";
        }
        if ((optionMask & 8) > 0) {
            option.enabled = true;
            option.size = contactBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 8;
        options[3] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_audio;
        option.title = getString(R.string.option_audio);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_audio_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_audio_dropbox_desc);
        } else {
            option.description = "Delete audio";
        }
        if ((optionMask & 32) > 0) {
            option.enabled = true;
            option.size = audioBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 32;
        options[4] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_photo;
        option.title = getString(R.string.option_photo);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_photo_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_photo_dropbox_desc);
        } else {
            option.description = "Delete photo";
        }
        // The photo row tests bit 16 although it sits at index 5, after audio's 32.
        if ((optionMask & 16) > 0) {
            option.enabled = true;
            option.size = photoBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 16;
        options[5] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_photodcim;
        option.title = getString(R.string.option_photo_dcim);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_photo_dcim_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_photo_dcim_dropbox_desc);
        } else {
            option.description = "Delete photo dcim";
        }

        if ((optionMask & 128) > 0) {
            option.enabled = true;
            option.size = photoDcimBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 128;
        options[6] = option;

        option = new OptionItem();
        option.iconRes = R.drawable.icon_video;
        option.title = getString(R.string.option_video);

        if (1 == this.storageStrategy) {
            option.description = getString(R.string.delete_video_sdcard_desc);
        } else if (2 == this.storageStrategy) {
            option.description = getString(R.string.delete_video_dropbox_desc);
        } else {
            option.description = "Delete video";
        }
        if ((optionMask & 64) > 0) {
            option.enabled = true;
            option.size = videoBytes;
        } else {
            option.enabled = false;
        }

        option.flag = 64;
        options[7] = option;
    }

    /**
     * Rebuilds optionMask from nothing. It asks sp for each kind's info path in this backup and
     * sets that kind's bit when the file exists. Example: only the sms and contact info files
     * exist, so the mask is 1 | 8 = 9. Only these existence checks decide which rows are enabled;
     * the byte counts from the arguments do not.
     */
    private void checkExistingFiles() {

        optionMask = 0;
        String infoPath = null;

        infoPath = sp.getInfoPathForType(backupName, 1);
        File smsFile = new File(infoPath);
        if (smsFile.exists()) optionMask |= 1;

        infoPath = sp.getInfoPathForType(backupName, 2);
        File bkFile = new File(infoPath);
        if (bkFile.exists()) optionMask |= 2;

        infoPath = sp.getInfoPathForType(backupName, 8);
        File contactFile = new File(infoPath);
        if (contactFile.exists()) optionMask |= 8;

        infoPath = sp.getInfoPathForType(backupName, 4);
        File calllogFile = new File(infoPath);
        if (calllogFile.exists()) optionMask |= 4;

        infoPath = sp.getInfoPathForType(backupName, 32);
        File audioFile = new File(infoPath);
        if (audioFile.exists()) optionMask |= 32;

        infoPath = sp.getInfoPathForType(backupName, 16);
        File photoFile = new File(infoPath);
        if (photoFile.exists()) optionMask |= 16;

        infoPath = sp.getInfoPathForType(backupName, 128);
        File photoDcimFile = new File(infoPath);
        if (photoDcimFile.exists()) optionMask |= 128;

        infoPath = sp.getInfoPathForType(backupName, 64);
        File videoFile = new File(infoPath);
        if (videoFile.exists()) optionMask |= 64;
    }

    @Override
    public void onAuthenticated() {
        // Dropbox linking finished, so the delete that was waiting for it goes ahead with the same
        // backupOption.
        this.deleteRemote();
    }

    /**
     * Same request as deleteLocal except that StorageStrategy is 2, which sends the delete to
     * Dropbox.
     */
    void deleteRemote() {

        // The dialog shows progress from messageHandler. Only a weak reference is kept, so the
        // handler does not keep a closed dialog alive.
        SpProgressDialog pDialog = new SpProgressDialog("delete_package");
        pDialog.show(getFragmentManager(), "aaa");
        pDialog.setDismissListener(this);
        this.dialogRef = new WeakReference<SpProgressDialog>(pDialog);

        String[] backupNameToDelete = {this.backupName};

        Intent intent = new Intent();
        intent.setClass(AppGlobals.appContext, LocalBackupService.class);
        // The service takes an array of backup names. Here it always holds just this one.
        intent.putExtra("backupNameToDelete", backupNameToDelete);
        intent.putExtra("action", "com.galvador.syncdroid.deleteBackupPackage");
        // Replies come back to messageHandler through this Messenger.
        intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
        intent.putExtra("backupOption", backupOption);
        intent.putExtra("StorageStrategy", 2);
        getActivity().startService(intent);
    }

    /**
     * Same as deleteRemote but with StorageStrategy 1, for the copy on local storage.
     */
    void deleteLocal() {

        SpProgressDialog pDialog = new SpProgressDialog("delete_package");
        pDialog.show(getFragmentManager(), "aaa");
        pDialog.setDismissListener(this);
        this.dialogRef = new WeakReference<SpProgressDialog>(pDialog);

        String[] backupNameToDelete = {this.backupName};

        Intent intent = new Intent();
        intent.setClass(AppGlobals.appContext, LocalBackupService.class);
        intent.putExtra("backupNameToDelete", backupNameToDelete);
        intent.putExtra("action", "com.galvador.syncdroid.deleteBackupPackage");
        intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
        intent.putExtra("backupOption", backupOption);
        intent.putExtra("StorageStrategy", 1);
        getActivity().startService(intent);
    }

    /**
     * Replaces the default StorageSettings instance. It must be called before onCreate, because
     * checkExistingFiles reads the paths there.
     */
    public void setStorage(BackupPaths sp) {
        this.sp = sp;
    }

    public void setStorageStrategy(int strategy) {
        this.storageStrategy = strategy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assert.assertNotNull throws when there are no arguments. A missing "backupName" leaves
        // the name empty and every byte count at 0.
        Bundle bundle = this.getArguments();
        Assert.assertNotNull(bundle);
        if (bundle != null) {
            String name = bundle.getString("backupName");
            if (name != null) {
                backupNote = bundle.getString("backupNote");
                String time = bundle.getString("backupTime");
                backupName = name;

                Time backupTime = new Time(Time.getCurrentTimezone());
                // backupTime is a decimal string of epoch milliseconds. A missing or non-numeric
                // value (an info file without backupDate) leaves it at 0.
                try {
                    // The value goes through Time and toMillis(true) before it is stored as
                    // backupTime.
                    backupTime.set(Long.parseLong(time));
                    this.backupTime = backupTime.toMillis(true);
                } catch (NumberFormatException e) {
                }

                // Bundle.getLong returns 0 for a missing key, so a kind without a size adds
                // nothing to the total.
                smsBytes = bundle.getLong("smsBytes");
                bookmarkBytes = bundle.getLong("bookmarkBytes");
                callLogBytes = bundle.getLong("callLogBytes");
                contactBytes = bundle.getLong("contactBytes");
                audioBytes = bundle.getLong("audioBytes");
                photoBytes = bundle.getLong("photoBytes");
                photoDcimBytes = bundle.getLong("photoDcimBytes");
                videoBytes = bundle.getLong("videoBytes");
                totalBytes = smsBytes
                    + bookmarkBytes
                    + callLogBytes
                    + contactBytes
                    + audioBytes
                    + photoBytes
                    + photoDcimBytes
                    + videoBytes;
            }
        }
        
        // getView uses this inflater.
        this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The order matters: buildOptions reads the mask that checkExistingFiles writes, and the
        // adapter reads the options that buildOptions fills.
        checkExistingFiles();
        buildOptions();
        setListAdapter(new OptionAdapter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss() {
        ((OptionAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Treats the adapter item as an Integer index 0 to 7 into options and opens the matching
     * detail fragment through the host activity, which must be an ActivityOption. It returns
     * without moving anywhere if the item is null, the row is disabled, or backupData has no data
     * of that kind.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object o = getListAdapter().getItem(position);
        if (o == null) return;

        ListFragment f = null;
        FragmentActivity activity = null;
        Integer flag = (Integer)o;

        if (flag == 0){

            FragmentSmsItems fmsg = new FragmentSmsItems();
            f = fmsg;
            activity = this.getActivity();

            if (backupData.hasSmsHandler() == false) return;
            SmsHandler smsHandler = backupData.getSmsHandler();

            if (options[flag].enabled == false) return;
            fmsg.setItems(smsHandler);
        } else if (flag == 1) {

            FragmentBookmarkItems bmk = new FragmentBookmarkItems();
            f = bmk;
            activity = this.getActivity();

            if (backupData.hasBookmarkExporter() == false) return;
            BookmarkExporter boomarkList = backupData.getBookmarkExporter();

            if (options[flag].enabled == false) return;
            bmk.setBookmarkList(boomarkList);

        } else if (flag == 2) {

            FragmentCallLogItems calllog = new FragmentCallLogItems();
            f = calllog;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasCallHistory() == false) return;
            calllog.setCallLogList(backupData.getCallHistory());
        } else if (flag == 3) {

            FragmentContactItems c = new FragmentContactItems();
            f = c;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasContactList() == false) return;
            c.setContactList(backupData.getContactList());
        } else if (flag == 4) {

            FragmentAudioItems audio = new FragmentAudioItems();
            f = audio;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasAudioFileList() == false) return;
            audio.setAudioList(backupData.getAudioFileList());
        } else if (flag == 5) {

            FragmentPhotoItems pic = new FragmentPhotoItems();
            f = pic;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasPhotoFileList() == false) return;
            pic.setPhotoSource(backupData.getPhotoFileList());
        } else if (flag == 6) {

            FragmentPhotoDcimItems picd = new FragmentPhotoDcimItems();
            f = picd;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasDcimPhotoFileList() == false) return;
            picd.setPhotoSource(backupData.getDcimPhotoFileList());
        } else if (flag == 7) {

            FragmentVideoItems video = new FragmentVideoItems();
            f = video;
            activity = this.getActivity();

            if (options[flag].enabled == false) return;
            if (backupData.hasVideoFileList() == false) return;
            video.setVideoList(backupData.getVideoFileList());
        } else {
            return;
        }

        ((ActivityOption)activity).showFragment(f);
    }

    @Override
    public void onResume() {
        // Runs when the fragment comes back after a Dropbox login attempt. completeAuth finishes
        // any login in progress. If Dropbox is the target and it is still not linked, the pending
        // row is put back.
        if (!backupHelper.isLinked()) {
            backupHelper.completeAuth();                    
            if (2 == storageStrategy && !backupHelper.isLinked()) restorePending();
        }
        super.onResume();
    }   
}
