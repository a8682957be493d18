/*
 * Runs the backup and restore screen: it shows the last sync time and the repository path, and it
 * starts LocalBackupService for either a backup ("syncToRepo") or a restore ("syncFromRepo"). Each
 * start shows an SpProgressDialog, keeps a weak reference to it and passes the service a Messenger
 * that wraps one of two Handlers. Service messages then either move the dialog's progress or end
 * the run with a toast. hasBackup is set from the backup file in onCreateView and again on a
 * successful backup, and restore is refused while it is false. On API 19 and up, restore also
 * requires this app to hold the default SMS role, which restoreHandler hands back once a restore
 * ends.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.galvador.syncdroid.backuppath.SdCardPaths;

public class FragmentSync extends Fragment {

    /**
     * Holds the values read from backupinfo.xml by readBackupInfo. Numeric fields start at 0 and
     * strings at empty, so tags missing from the file leave those defaults; deviceName is filled
     * from the file's parent directory name.
     */
    static class BackupInfo {
        String  deviceName;
        String  note;
        String  backupDate;
        long    smsBytes;
        long    contactBytes;
        long    bookmarkBytes;
        long    callLogBytes;
        long    audioBytes;
        long    photoBytes;
        long    photoDcimBytes;
        long    videoBytes;

        BackupInfo() {
            deviceName = null;
            note = "";
            backupDate = "";
            smsBytes = 0;
            bookmarkBytes = 0;
            callLogBytes = 0;
            contactBytes = 0;
            audioBytes = 0;
            photoBytes = 0;
            photoDcimBytes = 0;
            videoBytes = 0;
        }
    }

    /**
     * Also passed by FragmentToolGrid as the "fragmentType" extra when it opens this screen
     * through ActivityOption.
     */
    public static String TAG = FragmentSync.class.getSimpleName();
    /**
     * Gates startRestore. It is set from the existence of backupinfo.xml in onCreateView and
     * becomes true when backupHandler receives code 100.
     */
    private boolean hasBackup = false;
    /**
     * Recomputed on every startRestore call; below API 19 it is always set to true.
     */
    private boolean isDefaultSmsApp = false;
    
    /**
     * Replaced by each startBackup or startRestore call and read by both handlers. The weak
     * reference means a dismissed and collected dialog is skipped rather than kept alive by the
     * handler.
     */
    WeakReference<SpProgressDialog> progressDialogRef = null;

    /**
     * Hands the default SMS role to the package in AppGlobals.defaultSmsPackage. If that value is this
     * app's own package, the role goes to "com.android.mms" instead, so it does not stay with this
     * app.
     */
    private void resetDefaultSmsApp(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultPackage = AppGlobals.defaultSmsPackage;
            // Handing the role to our own package would change nothing, so the fallback package is
            // used in that case.
            if (getActivity().getPackageName().equals(defaultPackage)) {
                defaultPackage = "com.android.mms";
            }
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Receives LocalBackupService messages during a backup. A listed code in arg1 ends the run
     * with a toast and closes the dialog. Any other arg1 value, including unlisted negative ones,
     * is treated as a progress value.
     */
    private Handler backupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = null;
            // Codes -4 and -13 are handled only here and not in restoreHandler.
            if (msg.arg1 == -1) {
                text = AppGlobals.appContext.getString(R.string.hint_user_cancel);
            } else if (msg.arg1 == -2) {
                text = AppGlobals.appContext.getString(R.string.hint_error);
            } else if (msg.arg1 == -3) {
                text = AppGlobals.appContext.getString(R.string.hint_backup_nothing);
            } else if (msg.arg1 == -4) {
                text = AppGlobals.appContext.getString(R.string.hint_exist_same_name_package);
            } else if (msg.arg1 == -11) {
                text = AppGlobals.appContext.getString(R.string.hint_device_connect_to_pc);
            } else if (msg.arg1 == -12) {
                text = AppGlobals.appContext.getString(R.string.hint_sdcard_removed);
            } else if (msg.arg1 == -13) {
                text = AppGlobals.appContext.getString(R.string.hint_exceed_amount);
            } else if (msg.arg1 == 100) {
                text = AppGlobals.appContext.getString(R.string.hint_complete_sync);
                hasBackup = true;
            }

            if (text != null) {
                if (AppGlobals.appContext != null) {
                    Toast.makeText(AppGlobals.appContext, text, Toast.LENGTH_SHORT).show();
                }
                SpProgressDialog progressDialog = progressDialogRef.get();
                if(progressDialog!=null){
                    progressDialog.dismissAllowingStateLoss();
                }
                // Only on success is the on-screen sync time changed, and it uses the current time
                // rather than the file time. getView() is null once the view is destroyed, so the
                // label update is skipped then.
                if (msg.arg1 == 100) {
                    View view = getView();
                    if (view != null) {
                        TextView textView1 = (TextView) view.findViewById(R.id.textView_sync_time1);
                        textView1.setText(getString(R.string.string_sync_time) + FileUtils.formatTime(FileUtils.currentTimeMillis()));
                    }
                }

            } else {
                // Progress path: for example, arg1 = 42 with a String obj moves the dialog to 42
                // and replaces its message; a non-String obj leaves the message unchanged.
                SpProgressDialog progressDialog = progressDialogRef.get();
                if (progressDialog != null) {
                    progressDialog.setProgress(msg.arg1);
                    if (msg.obj instanceof String) {
                        progressDialog.setMessage((String) msg.obj);
                    }
                }
            }
        }
    };

    /**
     * Same protocol as backupHandler for the restore run, but every terminal code also tries to
     * hand back the default SMS role through resetDefaultSmsApp.
     */
    private Handler restoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = null;

            // getString throws when the fragment is no longer attached to an activity. The
            // exception is swallowed, so text stays null and even a terminal code then falls into
            // the progress branch.
            try {
                if (msg.arg1 == -1) {
                    text = getString(R.string.hint_user_cancel);
                } else if (msg.arg1 == -2) {
                    text = getString(R.string.hint_error);
                } else if (msg.arg1 == -3) {
                    text = getString(R.string.hint_backup_nothing);
                } else if (msg.arg1 == -11) {
                    text = getString(R.string.hint_device_connect_to_pc);
                } else if (msg.arg1 == -12) {
                    text = getString(R.string.hint_sdcard_removed);
                } else if (msg.arg1 == 100) {
                    text = getString(R.string.hint_complete_sync);
                }
            } catch (Exception ex) {}


            if (text != null) {
                if (AppGlobals.appContext != null) {
                    Toast.makeText(AppGlobals.appContext, text, Toast.LENGTH_SHORT).show();
                    // Runs after any terminal code, failures included, and only when
                    // AppGlobals.appContext is non-null.
                    resetDefaultSmsApp();
                }

                SpProgressDialog progressDialog = progressDialogRef.get();
                if(progressDialog!=null){
                    progressDialog.dismissAllowingStateLoss();
                }
            } else {
                SpProgressDialog progressDialog = progressDialogRef.get();
                if (progressDialog != null) {
                    progressDialog.setProgress(msg.arg1);
                    if (msg.obj instanceof String) {
                        progressDialog.setMessage((String) msg.obj);
                    }
                }
            }
        }
    };


    public void requestDefaultSmsApp() {
        // 19 is KITKAT, the first level with a default SMS role; below it this does nothing.
        if(Build.VERSION.SDK_INT < 19){
            return;
        }
        String packageName = getActivity().getPackageName();
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        startActivity(intent);
    }

    /**
     * Restore is allowed only when the SMS role check passes and hasBackup is true; each refusal
     * shows its own toast and starts nothing.
     */
    void startRestore(){
        // Android 4.4+: restoring requires this app to be the default SMS app
        if(Build.VERSION.SDK_INT >= 19){
            // getDefaultSmsPackage is compared with this app's package name, so the role must
            // already have been granted, for example through the option button wired in
            // onCreateView.
            if(this.getActivity().getPackageName().equals(android.provider.Telephony.Sms.getDefaultSmsPackage(getActivity()))
                    ){
                isDefaultSmsApp = true;
                String defaultPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(getActivity());
            }else{
                Toast.makeText(this.getActivity(), R.string.settingsmsdefault, Toast.LENGTH_SHORT).show();
                isDefaultSmsApp = false;
            }
        } else {
            isDefaultSmsApp = true;
        }
        // Below API 19 there is no default SMS role, so the flag is always set.
        if (isDefaultSmsApp) {
            if (hasBackup) {

                // The dialog and progressDialogRef are set before the service starts, so the first
                // message from the service already finds a dialog to update.
                SpProgressDialog restoreDialog = new SpProgressDialog("restore");
                restoreDialog.show(getFragmentManager(), "aaa");
                this.progressDialogRef = new WeakReference<SpProgressDialog>(restoreDialog);

                Intent intent = new Intent();
                intent.setClass(getActivity().getApplication(), LocalBackupService.class);
                // Backup and restore differ only in this action string and in which handler the
                // Messenger wraps.
                intent.putExtra("action", "com.galvador.syncdroid.syncFromRepo");

                // The Messenger lets the service send Messages back to restoreHandler; they are
                // handled on the thread that created that handler.
                Messenger messenger = new Messenger(this.restoreHandler);
                intent.putExtra("EXTRA_MESSENGER", messenger);
                getActivity().startService(intent);
            } else {
                Toast.makeText(this.getActivity(), R.string.sync_to_repo_first, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unlike startRestore, this has no preconditions: no SMS role check and no hasBackup check.
     */
    void startBackup(){

        SpProgressDialog backupDialog = new SpProgressDialog("backup");
        backupDialog.show(getFragmentManager(), "aaa");
        this.progressDialogRef = new WeakReference<SpProgressDialog>(backupDialog);

        Intent intent = new Intent();
        intent.setClass(getActivity().getApplication(), LocalBackupService.class);
        intent.putExtra("action", "com.galvador.syncdroid.syncToRepo");

        Messenger messenger = new Messenger(this.backupHandler);
        intent.putExtra("EXTRA_MESSENGER", messenger);
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reaches into the activity's layout for the shared option view, so that layout must
        // contain R.id.optiontext when this fragment's view is created.
        TextView option = (TextView) getActivity().findViewById(R.id.optiontext);
        option.setVisibility(View.VISIBLE);
        option.setText(R.string.action_settings);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 19 and up, a tap either reports that the app is already the default SMS
                // app or asks the system to make it the default; below 19 a tap does nothing.
                if (Build.VERSION.SDK_INT >= 19) {
                    String defaultPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(getActivity());
                    boolean isDefault = FragmentSync.this.getActivity().getPackageName().equals(defaultPackage);
                    if (isDefault) {
                        Toast.makeText(FragmentSync.this.getActivity(), getString(R.string.default_meaasge), Toast.LENGTH_SHORT).show();
                    } else {
                        FragmentSync.this.requestDefaultSmsApp();
                    }
                }
            }
        };
        option.setOnClickListener(clickListener);

    	View view = inflater.inflate(R.layout.fragment_sync, null);

        LinearLayout syncToRepoButton =  (LinearLayout) view.findViewById(R.id.btn_sync_to_repo);
        syncToRepoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSync.this.startBackup();
            }
        });

        LinearLayout syncFromRepoButton = (LinearLayout) view.findViewById(R.id.btn_sync_from_repo);
        syncFromRepoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSync.this.startRestore();
            }
        });

        // The path is built only when external files storage is available; otherwise the screen
        // shows "never synced" and hasBackup stays false.
        SdCardPaths backupPath = new SdCardPaths();
        String backupInfoPath = null;
        if ( AppGlobals.appContext.getExternalFilesDir(null) != null ) {
            backupInfoPath = backupPath.getRootPath() + "/repo/backupinfo.xml";
        }
        BackupInfo backupInfo = null;
        if (backupInfoPath != null) {
            backupInfo = this.readBackupInfo(backupInfoPath);
        }

        TextView  syncTime=(TextView) view.findViewById(R.id.textView_sync_time1);
        boolean synced=false;
        // The file's existence alone decides the label and hasBackup. For example, if
        // repo/backupinfo.xml exists with a modification time of T, the label shows the sync-time
        // text followed by formatTime(T).
        File file = backupInfoPath != null ? new File(backupInfoPath) : null;
        if(file == null || !file.exists()){
            syncTime.setText(getString(R.string.string_sync_time)+getString(R.string.string_never_sync));
        }else{
            Calendar now = Calendar.getInstance();
            long backupFileLastModify = file.lastModified();
            String timeString = FileUtils.formatTime(backupFileLastModify);
            syncTime.setText(getString(R.string.string_sync_time) + timeString);
            synced=true;
        }

        // Overwrites any earlier true value from backupHandler each time the view is recreated.
        hasBackup = synced;

        TextView backupTitleText = (TextView) view.findViewById(R.id.sync_description);
        TextView backupPathText = (TextView) view.findViewById(R.id.sync_path);
        backupTitleText.setText(R.string.Sync_to_repo);
        // Shows the directory that holds backupinfo.xml, without the file name.
        backupPathText.setText("Path:" + backupPath.getRootPath() + "/repo");
        return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}

    /**
     *  Parses backup info from backupinfo.xml.
     * @param backupInfoPath
     * @return null if backup info file does not exist or cannot be read, otherwise the parsed BackupInfo.
     */
    BackupInfo readBackupInfo(String backupInfoPath) {
        // Returns null both when the file is absent and on any parse or read failure; a partially
        // filled result is never returned.
        BackupInfo result = null;
        File backupInfoFile;

        backupInfoFile = new File(backupInfoPath);
        if (! backupInfoFile.exists() ) {
            return null;
        }

        result = new BackupInfo();
        // For ".../repo/backupinfo.xml" this gives "repo", the name of the directory holding the
        // file.
        result.deviceName = backupInfoFile.getParentFile().getName();

        FileReader backupInfoReader = null;
        try {
            backupInfoReader = new FileReader(backupInfoFile);
            XmlPullParser backupInfoParser = XmlPullParserFactory.newInstance().newPullParser();
            backupInfoParser.setInput(backupInfoReader);

            int eventType = backupInfoParser.getEventType();
            // Tracks the open element names so that each TEXT event can be attributed to its
            // innermost enclosing tag.
            Stack<String> tagNameStack = new Stack<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String startTagName = backupInfoParser.getName();
                    tagNameStack.push(startTagName);
                    break;

                case XmlPullParser.END_TAG:
                    String endTagName = backupInfoParser.getName();
                    tagNameStack.pop();
                    break;

                case XmlPullParser.TEXT:
                    String currentTagName = tagNameStack.peek();
                    String text = backupInfoParser.getText();
                    // Whitespace-only text between tags trims to empty and is skipped by the
                    // length check below.
                    text = text.trim();
                    if (text.length() > 0) {
                        if ( currentTagName.equals("backupDate") ) {
                            result.backupDate = text;
                        } else if ( currentTagName.equals("note") ) {
                            result.note = text;
                        } else if ( currentTagName.equals("SmsBytes") ) {
                            // A non-numeric value throws NumberFormatException, which is caught
                            // below and makes the whole read return null.
                            result.smsBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("BookmarkBytes")) {
                            result.bookmarkBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("CallLogBytes") ) {
                            result.callLogBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("ContactBytes") ) {
                            result.contactBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("AudioBytes") ) {
                            result.audioBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("PhotoBytes") ) {
                            result.photoBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("PhotoDcimBytes") ) {
                            result.photoDcimBytes = Long.parseLong(text);
                        } else if ( currentTagName.equals("VideoBytes") ) {
                            result.videoBytes = Long.parseLong(text);
                        }
                    }
                    break;
                }
                eventType = backupInfoParser.next();
            }

            backupInfoReader.close();
            return result;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (backupInfoReader != null) {
                try {
                    backupInfoReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only through one of the catch blocks above; the successful path returns inside
        // the try.
        return null;
    }

}
