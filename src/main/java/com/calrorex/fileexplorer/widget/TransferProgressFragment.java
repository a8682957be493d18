/*
 * Shows progress while SMS, bookmarks, call logs, contacts, apps and media files are being
 * received, then replaces it with a per-category summary. Public callbacks drive it:
 * onTransferStart sets the overall byte total, onItemStart and onItemProgress update the title,
 * icon, file name and per-type counters, onBytesProgress refreshes the percentage and
 * remaining-time text, and onTransferComplete switches to the summary layout. uiHandler is a
 * message-based path that writes to the same text views and the shared receivedBytes total. The
 * host must be a CloneClientActivity, which owns the title bar, the per-type file lists and the
 * file selection screen. onCreate and onCreateView must run before any callback, because the
 * callbacks use the activity and the views they set.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.data.AppOpsHelper;
import explorer.core.file.data.DataScanner;
import explorer.core.file.util.FileUtils;

import java.util.ArrayList;

/**
 * As a BackHandler, it lets the host activity ask this fragment how to react to the back key.
 */
public class TransferProgressFragment extends Fragment implements CloneClientActivity.BackHandler {
    public static final String TAG = TransferProgressFragment.class.getSimpleName();
    /**
     * Set in onCreate by casting the host. Every callback and resolveString uses it, so none of
     * them may run before onCreate.
     */
    private CloneClientActivity activity;
    /**
     * Inflated once and cached, so later onCreateView calls return the same view tree and keep its
     * listeners and visibility state.
     */
    private View rootView;

    private FrameLayout progressLayout;
    private FrameLayout completeLayout;
    private TextView progressText;
    private ImageView iconView;
    private TextView fileNameText;
    private TextView remainsText;
    private LinearLayout stopButton;
    private LinearLayout finishButton;

    private ProgressBar progressBar;

    // Track count and size of each data type received
    private long smsCount = 0;
    /**
     * Each count goes up by one per recordItem call for its type, and each size adds that call's
     * byte size. Only the counts are shown, on the summary screen.
     */
    private long smsSize = 0;
    private long bookmarkCount = 0;
    private long bookmarkSize = 0;
    private long callLogCount = 0;
    private long callLogSize = 0;
    private long contactCount = 0;
    private long contactSize = 0;
    private long audioCount = 0;
    private long audioSize = 0;
    private long videoCount = 0;
    private long videoSize = 0;
    private long photoCount = 0;
    private long photoSize = 0;
    private long appCount = 0;
    private long appSize = 0;
    private DataScanner.DataCategory currentType = DataScanner.DataCategory.All;
    private long totalSize = 0;
    /**
     * Bytes of the current item, summed over onBytesProgress calls; onItemStart sets it back to
     * zero.
     */
    private long currentProgress = 0;
    /**
     * Bytes summed over all onBytesProgress calls across items. The summary total shows this
     * value, and resetCounters leaves it unchanged.
     */
    private long totalProgress = 0;
    /**
     * Bytes of finished items, added by onItemProgress and by handler message 259. It is added to
     * the current item's bytes to get the overall percentage.
     */
    private long receivedBytes = 0;

    /**
     * Becomes true in onTransferComplete and lets handleBack trigger the finish button.
     */
    private boolean finished = false;

    /**
     * A Handler built without a Looper argument is bound to the looper of the thread that
     * constructs the fragment, so handleMessage runs there and can touch the views.
     */
    final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                // progress of the current file
                case 258:
                {
                    String filePath = (String)msg.obj;
                    // arg1 and arg2 are ints, so the sizes in this message are limited to the int
                    // range.
                    long receiveSize = msg.arg1;
                    long fileSize = msg.arg2;
                    // The received count is clamped into 0..fileSize, so the per-file percent
                    // stays in 0..100.
                    if(receiveSize < 0) receiveSize = 0;
                    if(receiveSize > fileSize) receiveSize = fileSize;
                    // This per-file percent only feeds the estimate below. The overall percent
                    // replaces it before anything is displayed.
                    int percent = (int)(receiveSize * 100.0 / fileSize);
                    // rough remaining estimate based on 2 MB units
                    long estSpeed = (fileSize >= 2 * 1024 * 1024 ? fileSize / (2 * 1024 * 1024) : 1) * (100 - percent) / 100;

                    fileNameText.setText(FileUtils.getFileName(filePath));
                    remainsText.setText(FileUtils.formatRemainingTime(estSpeed));
                    // The overall percent counts finished items plus this file's progress. For
                    // example, 1,000,000 + 3,000,000 out of a 8,000,000 totalSize gives 50%. Only
                    // the upper bound is clamped here.
                    percent = (int)((receiveSize + receivedBytes) * 100.0 / totalSize);
                    if(percent > 100) percent = 100;
                    progressText.setText(String.format("%d%%", percent));
                    break;
                }
                // a file begins
                case 257:
                {
                    String fileName = (String)msg.obj;
                    break;
                }
                // a file ends
                case 259:
                {
                    String filePath = (String)msg.obj;
                    int fileSize = msg.arg2;
                    // Only positive sizes are added, so zero or negative arg2 values leave the
                    // finished-bytes total unchanged.
                    if(fileSize > 0)
                        receivedBytes += fileSize;
                    break;
                }
            }
        }
    };

    private void requestDefaultSms()
    {
        // ACTION_CHANGE_DEFAULT and EXTRA_PACKAGE_NAME exist only from API 19, so earlier releases
        // skip this request.
        if(Build.VERSION.SDK_INT >= 19)
        {
            String myPackageName = AppGlobals.defaultSmsPackage;
            // If AppGlobals.defaultSmsPackage equals this app's package, the request names
            // "com.android.mms" instead of this app.
            if (AppGlobals.appContext.getPackageName().equals(myPackageName))
                myPackageName = "com.android.mms";
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
            // NEW_TASK lets the system screen start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request is only started while the fragment is attached. Without an activity,
            // startActivity would fail.
            if(getActivity() != null)
                startActivity(intent);
        }
    }

    /**
     * This adds one to the count for the given type and adds fileSize to its byte sum. For apps
     * and media, the path is also added to the host's file list for that type, but only if the
     * file exists on disk. SMS, bookmark, call log and contact items are only counted. Types
     * without a case are ignored.
     */
    private void recordItem(SDProtocol.SDMHeader.MsgType type, long fileSize, String fileName) {
        switch (type) {
            case SD_TYPE_SMS: {
                smsCount++;
                smsSize += fileSize;
                break;
            }
            case SD_TYPE_BOOKMARK: {
                bookmarkCount++;
                bookmarkSize += fileSize;
                break;
            }
            case SD_TYPE_CALLLOG: {
                callLogCount++;
                callLogSize += fileSize;
                break;
            }
            case SD_TYPE_CONTACT: {
                contactCount++;
                contactSize += fileSize;
                break;
            }
            case SD_TYPE_APP: {
                appCount++;
                appSize += fileSize;
                if (FileUtils.fileExists(fileName))
                    activity.getFileList(SDProtocol.SDMHeader.MsgType.SD_TYPE_APP).add(fileName);
                break;
            }

            // Pictures and photos share the photo counters and the photo file list, so the summary
            // shows them as one row.
            case SD_TYPE_PICTURE:
            case SD_TYPE_PHOTO: {
                photoCount++;
                photoSize += fileSize;
                if (FileUtils.fileExists(fileName))
                    activity.getFileList(SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO).add(fileName);
                break;
            }

            case SD_TYPE_AUDIO: {
                audioCount++;
                audioSize += fileSize;
                if (FileUtils.fileExists(fileName))
                    activity.getFileList(SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO).add(fileName);
                break;
            }
            case SD_TYPE_VIDEO: {
                videoCount++;
                videoSize += fileSize;
                if (FileUtils.fileExists(fileName))
                    activity.getFileList(SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO).add(fileName);
                break;
            }
            default: break;
        }
    }

    /**
     * This clamps to 0..100 before formatting. A computed 130 shows as "100%" and -5 shows as
     * "0%".
     */
    private void updatePercent(int percent) {
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        progressText.setText(String.format("%d%%", percent));
    }

    private void updateFileName(String fileName) {
        fileNameText.setText(FileUtils.getFileName(fileName));
    }

    /**
     * iconId starts at 0, so a type with no case passes 0 to setImageResource.
     */
    private void updateIcon(SDProtocol.SDMHeader.MsgType type) {
        int iconId = 0;

        switch (type) {
            case SD_TYPE_SMS:
                iconId = R.drawable.icon_send_sms;
                break;
            case SD_TYPE_BOOKMARK:
                iconId = R.drawable.icon_send_bookmark;
                break;
            case SD_TYPE_CALLLOG:
                iconId = R.drawable.icon_send_calllog;
                break;
            case SD_TYPE_CONTACT:
                iconId = R.drawable.icon_send_contact;
                break;
            case SD_TYPE_APP:
                iconId = R.drawable.icon_send_app;
                break;
            case SD_TYPE_PICTURE:
            case SD_TYPE_PHOTO:
                iconId = R.drawable.icon_send_photo;
                break;
            case SD_TYPE_AUDIO:
                iconId = R.drawable.icon_send_audio;
                break;
            case SD_TYPE_VIDEO:
                iconId = R.drawable.icon_send_video;
                break;

        }

        iconView.setImageResource(iconId);
    }

    private void updateTitle(SDProtocol.SDMHeader.MsgType type) {
        // The title is the prefix, a space, then the type label. Types with no case keep only
        // the prefix and the space.
        String title = resolveString(R.string.progress_recv_title_recv);

        title += " ";

        switch (type) {
            case SD_TYPE_SMS:
                title += resolveString(R.string.option_sms);
                break;
            case SD_TYPE_BOOKMARK:
                title += resolveString(R.string.option_bookmark);
                break;
            case SD_TYPE_CALLLOG:
                title += resolveString(R.string.option_callLog);
                break;
            case SD_TYPE_CONTACT:
                title += resolveString(R.string.option_contact);
                break;
            case SD_TYPE_APP:
                title += resolveString(R.string.option_apk);
                break;
            case SD_TYPE_PICTURE:
            case SD_TYPE_PHOTO:
                title += resolveString(R.string.option_photo);
                break;
            case SD_TYPE_AUDIO:
                title += resolveString(R.string.option_audio);
                break;
            case SD_TYPE_VIDEO:
                title += resolveString(R.string.option_video);
                break;
        }

        activity.setTitleText(title);
    }

    /**
     * The list is fetched from the host once, when the listener is attached. Each click passes
     * that same list object and the type to the host's selection screen.
     */
    private void setItemClickListener(final View v, final SDProtocol.SDMHeader.MsgType fileType) {
        final ArrayList<String> fileList = activity.getFileList(fileType);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFileSelection(fileType, fileList);
            }
        });
    }

    /**
     * This hides the progress views and the stop button and shows the summary and the finish
     * button. Each of the eight category rows is shown with its count only if the count is above
     * zero, and hidden otherwise. Only the app, photo, audio and video rows can be clicked to open
     * a file list.
     */
    private void showCompleteView() {
        progressLayout.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);

        completeLayout.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        String title = resolveString(R.string.received_explorer_title);
        activity.setTitleText(title);
        activity.setRightVisible(false);
        // The four data rows are hidden first. The blocks below then set every row again based on
        // its count.
        LinearLayout itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_sms);
        itemLayout.setVisibility(View.GONE);
        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark);
        itemLayout.setVisibility(View.GONE);
        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_callLog);
        itemLayout.setVisibility(View.GONE);
        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_contact);
        itemLayout.setVisibility(View.GONE);

        boolean hasItem;
        int  itemCount;

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_sms);
        hasItem = (smsCount > 0 ? true : false);
        if(hasItem) {
            // Counts are cast to int for display.
            itemCount = (int) smsCount;
            itemLayout.setVisibility(View.VISIBLE);

            TextView text = (TextView) itemLayout.findViewById(R.id.text_sms_count);
            text.setText(String.valueOf(itemCount));
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark);
        hasItem = (bookmarkCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) bookmarkCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_bookmark_count);
            text.setText(String.valueOf(itemCount));
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_callLog);
        hasItem = (callLogCount > 0 ?true : false);
        if(hasItem) {
            itemCount = (int) callLogCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_callLog_count);
            text.setText(String.valueOf(itemCount));
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_contact);
        hasItem = (contactCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) contactCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_contact_count);
            text.setText(String.valueOf(itemCount));
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_app);
        hasItem = (appCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) appCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_app_count);
            text.setText(String.valueOf(itemCount));
            setItemClickListener(itemLayout, SDProtocol.SDMHeader.MsgType.SD_TYPE_APP);
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_photo);
        hasItem = (photoCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) photoCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_photo_count);
            text.setText(String.valueOf(itemCount));
            setItemClickListener(itemLayout, SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO);
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_audio);
        hasItem = (audioCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) audioCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_audio_count);
            text.setText(String.valueOf(itemCount));
            setItemClickListener(itemLayout, SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO);
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        itemLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_video);
        hasItem = (videoCount > 0 ? true : false);
        if(hasItem) {
            itemCount = (int) videoCount;
            itemLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) itemLayout.findViewById(R.id.text_video_count);
            text.setText(String.valueOf(itemCount));
            setItemClickListener(itemLayout, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO);
        }
        else {
            itemLayout.setVisibility(View.GONE);
        }

        // The total size shown is totalProgress, the byte sum from onBytesProgress, not the
        // per-type sizes.
        TextView text = (TextView) rootView.findViewById(R.id.text_complete_total);
        text.setText(FileUtils.formatSize(totalProgress));
        // If any SMS arrived, the system is asked to change the default SMS app; see
        // requestDefaultSms for the package it names.
        if ((int) smsCount > 0) {
            requestDefaultSms();
        }
    }

    @Override
    public boolean handleBack() {
        if (finished) {
            finishButton.performClick();
        }
        return true;
    }


    /**
     * This reads strings through the host activity, so it needs onCreate to have run first.
     */
    String resolveString(int resId) {
        return activity.getString(resId);
    }

    /**
     * totalSize becomes exactSize, the denominator for every overall percentage. The size argument
     * is only used for the SMS check below. receivedBytes starts from zero, but the per-type
     * counters are only cleared by resetCounters.
     */
    public void onTransferStart(SDProtocol.SDMHeader.MsgType type, long size, long exactSize) {
        totalSize = exactSize;
        receivedBytes = 0;
        if(Build.VERSION.SDK_INT >= 19){
            // On API 19 and later, an incoming SMS batch with size above zero makes AppOpsHelper
            // set its op to allowed. This happens only when this app is not the default SMS app
            // and the op is not already allowed.
            if(type == SDProtocol.SDMHeader.MsgType.SD_TYPE_SMS && size > 0) {
                Context context = activity.getApplicationContext();
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                if (!context.getPackageName().equalsIgnoreCase(defaultSmsPackageName) && !AppOpsHelper.isOpAllowed(AppGlobals.appContext)) {
                    AppOpsHelper.setOpAllowed(AppGlobals.appContext, true);
                }
            }
        }
    }


    public void onItemStart(SDProtocol.SDMHeader.MsgType type, String fileName, long size) {
        updateTitle(type);
        updateIcon(type);
        updateFileName(fileName);
        // currentProgress restarts for each item, so onBytesProgress percentages count only this
        // item's bytes.
        currentProgress = 0;
    }

    /**
     * Each call counts as one item through recordItem and adds its non-negative size to
     * receivedBytes. The remaining time is shown as the result of formatRemainingTime(0).
     */
    public void onItemProgress(SDProtocol.SDMHeader.MsgType type, String fileName, long size) {
        receivedBytes += size > 0 ? size : 0;
        updateFileName(fileName);
        updatePercent((int)(receivedBytes * 100.0 / totalSize));
        remainsText.setText(FileUtils.formatRemainingTime(0));
        recordItem(type, size, fileName);
    }

    /**
     * The totalSize parameter is the current item's size and hides the field. The overall
     * percentage below uses this.totalSize.
     */
    public void onBytesProgress(SDProtocol.SDMHeader.MsgType type, long progress, long totalSize) {
        // progress is clamped into 0..totalSize before being added to the per-item and overall
        // byte sums.
        if(progress < 0) progress = 0;
        if(progress > totalSize) progress = totalSize;
        currentProgress += progress;
        totalProgress += progress;
        int percent = (int)(currentProgress * 100.0 / totalSize);
        // This uses the same 2 MB-unit estimate as handler message 258. A 6 MB item at 50% gives 3
        // units and 3 * 50 / 100 = 1.
        long speed = (totalSize >= 2 * 1024 * 1024 ? totalSize / (2 * 1024 * 1024) : 1);
        int estSpeed = (int)speed * (100 -percent)/100;

        // The overall percent adds finished bytes to this item's bytes, over the exact size from
        // onTransferStart. updatePercent clamps it.
        percent = (int)((currentProgress + receivedBytes) * 100.0 / this.totalSize);
        updatePercent(percent);
        remainsText.setText(FileUtils.formatRemainingTime(estSpeed));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a CloneClientActivity host, or it throws ClassCastException. Every
        // later use of activity depends on this assignment.
        activity = (CloneClientActivity) getActivity();

        String title = resolveString(R.string.progress_send_title);
        activity.setTitleText(title);
        // The return control is hidden while the fragment is shown.
        activity.setReturnVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are only inflated and wired on the first call. Later calls, such as after the view
        // is recreated, return the cached tree unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_huanji_receive_progress, container, false);
            progressLayout = (FrameLayout) rootView.findViewById(R.id.layout_recv_progress);
            completeLayout = (FrameLayout) rootView.findViewById(R.id.layout_complete);
            // The starting state shows progress with the stop button, and hides the summary and
            // the finish button until showCompleteView swaps them.
            progressLayout.setVisibility(View.VISIBLE);
            completeLayout.setVisibility(View.GONE);

            progressText = (TextView) rootView.findViewById(R.id.text_recv_progress);
            iconView = (ImageView) rootView.findViewById(R.id.img_recv_icon);
            fileNameText = (TextView) rootView.findViewById(R.id.text_recv_file);
            remainsText = (TextView) rootView.findViewById(R.id.text_recv_remains);
            stopButton = (LinearLayout) rootView.findViewById(R.id.btn_recv_stop);
            finishButton = (LinearLayout) rootView.findViewById(R.id.btn_recv_finish);
            progressBar = (ProgressBar) rootView.findViewById(R.id.img_progress_anm);

            stopButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop only sets this shared flag. The fragment does not change its own views
                    // here.
                    AppGlobals.receiverStopped = true;
                }
            });
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // RESULT_OK with an empty intent is what the caller receives when this
                    // activity finishes.
                    activity.setResult(Activity.RESULT_OK, intent);

                    ComponentName callingActivity = activity.getCallingActivity();
                    if(callingActivity != null){
                        String name = callingActivity.getClassName();
                        String message = "Call Activity name: " + name;
                    }

                    // The activity is finished first, then the host's transfer service is stopped.
                    activity.finish();
                    activity.stopTransferService();
                }
            });
            // These reset only with a fresh inflate, so a cached view keeps its earlier finished
            // state.
            finished = false;
            AppGlobals.transferCancelled = false;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);


    }

    @Override
    public void onStart() {
        super.onStart();
        // This registers the fragment as the host's current fragment every time it starts.
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * This marks the transfer as finished, which enables handleBack, and builds the summary from
     * the counters gathered so far. The progress bar is only reset if onCreateView has found it.
     */
    public void onTransferComplete() {
        if(progressBar != null)
            progressBar.setProgress(0);
        finished = true;
        showCompleteView();
    }

    /**
     * This clears the per-type counters and the byte totals used for percentages. totalProgress,
     * finished and the host's file lists are left unchanged.
     */
    public void resetCounters()
    {
        smsCount = 0;
        smsSize = 0;
        bookmarkCount = 0;
        bookmarkSize = 0;
        callLogCount = 0;
        callLogSize = 0;
        contactCount = 0;
        contactSize = 0;
        audioCount = 0;
        audioSize = 0;
        videoCount = 0;
        videoSize = 0;
        photoCount = 0;
        photoSize = 0;
        appCount = 0;
        appSize = 0;
        totalSize = 0;
        currentProgress = 0;
        receivedBytes = 0;
    }
}
