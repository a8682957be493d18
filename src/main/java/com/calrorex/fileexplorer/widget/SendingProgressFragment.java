/*
 * Runs a multi-category send on a background thread and shows its progress, then a per-category
 * summary, in the UI. onCreate must run first, because it creates the main-thread handler and
 * stores the host activity. onCreateView then clears the cancel flag and calls startSending, which
 * gives that handler to DataSender and sends each selected category in a fixed order. Before each
 * send it sets currentType, currentTotal and sentBeforeCurrent, which ProgressHandler reads on the
 * main thread to compute the percent, file name and remaining time. Finished items (259) are
 * counted into per-category totals. When the task returns, onSendFinished posts showCompleteView,
 * which sets finished and enables the back and finish paths that broadcast and close the activity.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol.SDMHeader.MsgType;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galvador.syncdroid.sync.DataSender;

import explorer.core.file.data.DataScanner.DataCategory;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.SelectedFile;
import explorer.core.file.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment for displaying and managing file sending progress.
 * 
 * <p>This Fragment handles:
 * <ul>
 * <li>Display sending progress for multiple file categories (SMS, Bookmarks, Call Logs, 
 *     Contacts, Apps, Photos, Audio, Video)</li>
 * <li>Background sending operations using AsyncTask</li>
 * <li>Progress updates via Handler messages</li>
 * <li>Transition to completion view when sending finishes</li>
 * </ul>
 * 
 * <p>Message types:
 * <ul>
 * <li>257 - Update current filename</li>
 * <li>258 - Progress update (filename/bytes sent)</li>
 * <li>259 - Item sent</li>
 * <li>261 - Close the app</li>
 * </ul>
 * 
 * @see DataSender
 * @see FileExplorerTabActivity.BackPressHandler
 */
public class SendingProgressFragment extends Fragment implements FileExplorerTabActivity.BackPressHandler {
    /** Tag for logging purposes */
    public static final String TAG = SendingProgressFragment.class.getSimpleName();
    
    // ==================== UI Components ====================
    
    /** Text view for displaying progress percentage */
    private TextView percentText;
    
    /** Frame layout for progress view */
    private FrameLayout progressLayout;
    
    /** Frame layout for complete view */
    private FrameLayout completeLayout;
    
    /** Icon for current operation */
    private ImageView iconView;
    
    /** Text view for current file name */
    private TextView fileNameText;
    
    /** Text view for remaining time */
    private TextView remainsText;
    
    /** Layout for stop button */
    private LinearLayout stopLayout;
    
    /** Layout for finish button */
    private LinearLayout finishLayout;
    
    /** Current tab activity reference */
    private FileExplorerTabActivity activity;
    
    /** Progress bar for sending progress */
    private ProgressBar progressBar;
    
    // ==================== State Variables ====================
    
    /** Flag indicating if sending has finished */
    boolean finished = false;
    
    /** Byte counts for each category */
    private long musicTotal = 0, videoTotal = 0, photoTotal = 0, appTotal = 0;
    
    /** Current category being sent */
    private DataCategory currentType = DataCategory.All;
    /** Total bytes being sent for current category */
    private long currentTotal;
    /** Bytes sent before current category */
    private long sentBeforeCurrent = 0;
    
    // ==================== Completion Statistics ====================
    
    private long smsCount = 0, smsBytes = 0;
    /**
     * Together with the SMS pair above, each pair counts finished items of one category and sums
     * their reported sizes; tallyCompleted fills them from 259 messages and showCompleteView reads
     * them for the summary rows.
     */
    private long bookmarkCount = 0, bookmarkBytes = 0;
    private long callLogCount = 0, callLogBytes = 0;
    private long contactCount = 0, contactBytes = 0;
    private long audioCount = 0, audioBytes = 0;
    private long videoCount = 0, videoBytes = 0;
    private long photoCount = 0, photoBytes = 0;
    private long appCount = 0, appBytes = 0;
    
    /** Bytes sent for current category */
    private long sentBytes = 0;
    /** Total bytes sent across all categories */
    private long totalSentBytes = 0;

    /** List of selected file items */
    private ArrayList<SelectedFile> selectedFiles = new ArrayList<SelectedFile>();

    /** Current file name being sent */
    String currentFileName;
    
    /** Handler for processing progress updates */
    Handler handler;
    
    /**
     * Updates the count and accumulates bytes for a completed item.
     */
    private void tallyCompleted(MsgType sentType, long sentSize) {
        // Each known type adds one to its count and adds sentSize to its byte sum, so a 4096-byte
        // photo makes photoCount 1 and photoBytes 4096. Any other type falls to default and
        // changes no counter.
        switch (sentType) {
        case SD_TYPE_AUDIO:
            audioCount++;
            audioBytes += sentSize;
            break;
        case SD_TYPE_VIDEO:
            videoCount++;
            videoBytes += sentSize;
            break;
        case SD_TYPE_PHOTO:
            photoCount++;
            photoBytes += sentSize;
            break;
        case SD_TYPE_APP:
            appCount++;
            appBytes += sentSize;
            break;
        case SD_TYPE_CONTACT:
            contactCount++;
            contactBytes += sentSize;
            break;
        case SD_TYPE_CALLLOG:
            callLogCount++;
            callLogBytes += sentSize;
            break;
        case SD_TYPE_BOOKMARK:
            bookmarkCount++;
            bookmarkBytes += sentSize;
            break;
        case SD_TYPE_SMS:
            smsCount++;
            smsBytes += sentSize;
            break;
        default:
            break;
        }
    }

    /**
     * Returns the MsgType sent for a category, or null if none.
     */
    private MsgType msgTypeOf(DataCategory category) {
        // ProgressHandler uses this mapping to compare a finished item's MsgType with the category
        // being sent. All, the starting value of currentType, maps to null, so items that arrive
        // before the first category is chosen never match.
        switch (category) {
        case Sms: return MsgType.SD_TYPE_SMS;
        case Bookmark: return MsgType.SD_TYPE_BOOKMARK;
        case CallLog: return MsgType.SD_TYPE_CALLLOG;
        case Contact: return MsgType.SD_TYPE_CONTACT;
        case Apk: return MsgType.SD_TYPE_APP;
        case Picture: return MsgType.SD_TYPE_PHOTO;
        case Music: return MsgType.SD_TYPE_AUDIO;
        case Video: return MsgType.SD_TYPE_VIDEO;
        default: return null;
        }
    }

    /**
     * Shows the completion view with statistics for all sent files.
     * Displays count and size for each category that was transferred.
     */
    private void showCompleteView() {
        // Any exception while building the summary is caught and logged, for example getResources
        // throwing once the fragment is detached, and the view stays as far as it got.
        try {
        	// finished is set before any view work that could throw, so handleBackPressed treats
        	// the send as done even if the summary fails to build.
        	finished = true;
            String title;
            // The cancelled title is chosen when Stop set transferCancelled during this run;
            // otherwise the normal sent title is used.
            title = AppGlobals.transferCancelled ? getResources().getString(R.string.stopsend) : getResources().getString(R.string.Sentfiles);
            
            activity.setTitleText(title);
            // Swaps the progress panel and Stop button for the summary panel and Finish button;
            // the Finish button stays hidden until this point.
            progressLayout.setVisibility(View.GONE);
            stopLayout.setVisibility(View.GONE);
            completeLayout.setVisibility(View.VISIBLE);

            
            finishLayout.setVisibility(View.VISIBLE);
            
            //reset
            LinearLayout smsLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_sms);
            // The four record rows are hidden first; each is shown again below only if its
            // category is still selected in the activity and at least one item of it was counted.
            smsLayout.setVisibility(View.GONE);
            LinearLayout bookmarkLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark);
            bookmarkLayout.setVisibility(View.GONE);
            LinearLayout callLogLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_callLog);
            callLogLayout.setVisibility(View.GONE);
            LinearLayout contactLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_contact);
            contactLayout.setVisibility(View.GONE);

            smsLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_sms);
            // fileSize sums only the rows that are shown. The SMS branch assigns rather than adds,
            // which gives the same value because it is the first term and fileSize starts at 0.
            long count, fileSize = 0;
            count = smsCount;
            if (activity.isSelected(DataCategory.Sms) && count > 0) {
                smsLayout.setVisibility(View.VISIBLE);
                TextView smsCountText = (TextView) smsLayout.findViewById(R.id.text_sms_count);
                smsCountText.setText(String.valueOf(count));
                fileSize = smsBytes;
            } else {
                smsLayout.setVisibility(View.GONE);
            }
            
            bookmarkLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark);
            count = bookmarkCount;
            if (activity.isSelected(DataCategory.Bookmark) && count > 0) {
                bookmarkLayout.setVisibility(View.VISIBLE);
                TextView bookmarkCountText = (TextView) bookmarkLayout.findViewById(R.id.text_bookmark_count);
                bookmarkCountText.setText(String.valueOf(count));
                fileSize += bookmarkBytes;
            } else {
                bookmarkLayout.setVisibility(View.GONE);
            }
            
            callLogLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_callLog);
            count = callLogCount;
            if (activity.isSelected(DataCategory.CallLog) && count > 0) {
                callLogLayout.setVisibility(View.VISIBLE);
                TextView callLogCountText = (TextView) callLogLayout.findViewById(R.id.text_callLog_count);
                callLogCountText.setText(String.valueOf(count));
                fileSize += callLogBytes;
            } else {
                callLogLayout.setVisibility(View.GONE);
            }
            
            contactLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_contact);
            count = contactCount;
            if (activity.isSelected(DataCategory.Contact) && count > 0) {
                contactLayout.setVisibility(View.VISIBLE);
                TextView contactCountText = (TextView) contactLayout.findViewById(R.id.text_contact_count);
                contactCountText.setText(String.valueOf(count));
                fileSize += contactBytes;
            } else {
                contactLayout.setVisibility(View.GONE);
            }
            
            // The four file categories need only a positive count to be shown and added to
            // fileSize; the activity's selection is not checked for them.
            LinearLayout appLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_app);
            count = appCount;
            if (count > 0) {
                appLayout.setVisibility(View.VISIBLE);
                TextView appCountText = (TextView) appLayout.findViewById(R.id.text_app_count);
                appCountText.setText(String.valueOf(count));
                fileSize += appBytes;
            } else {
                appLayout.setVisibility(View.GONE);
            }

            LinearLayout photoLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_photo);
            count = photoCount;
            if (count > 0) {
                photoLayout.setVisibility(View.VISIBLE);
                TextView photoCountText = (TextView) photoLayout.findViewById(R.id.text_photo_count);
                photoCountText.setText(String.valueOf(count));
                fileSize += photoBytes;
            } else {
                photoLayout.setVisibility(View.GONE);
            }

            LinearLayout audioLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_audio);
            count = audioCount;
            if (count > 0) {
                audioLayout.setVisibility(View.VISIBLE);
                TextView audioCountText = (TextView) audioLayout.findViewById(R.id.text_audio_count);
                audioCountText.setText(String.valueOf(count));
                fileSize += audioBytes;
            } else {
                audioLayout.setVisibility(View.GONE);
            }

            LinearLayout videoLayout = (LinearLayout) rootView.findViewById(R.id.linear_complete_video);
            count = videoCount;
            if (count > 0) {
                videoLayout.setVisibility(View.VISIBLE);
                TextView videoCountText = (TextView) videoLayout.findViewById(R.id.text_video_count);
                videoCountText.setText(String.valueOf(count));
                fileSize += videoBytes;
            } else {
                videoLayout.setVisibility(View.GONE);
            }

            TextView completeCountText = (TextView) rootView.findViewById(R.id.text_complete_total);
            // After Stop (transferCancelled true), the total is the running byte counters, including the
            // partly sent item. Otherwise it is the sum of only the categories shown above.
            long totalBytes = AppGlobals.transferCancelled ? sentBytes + totalSentBytes : fileSize;
            // Example: not cancelled, with 3 photos of 3000 bytes in total and 2 songs of 8000,
            // shows 11000. After Stop, with totalSentBytes 5000 and 700 bytes of the current item
            // sent, it shows 5700.
            completeCountText.setText(FileUtils.formatSize(totalBytes));

        } catch (Exception e) {
        	// A failure is only logged; no summary is shown and the fragment stays as it was.
        	AppGlobals.logException(e, "showCompleteView");
            AppGlobals.writeLog("not attached to Activity");
            e.printStackTrace();
        }
    }

    /**
     * Runs a task in a background thread using AsyncTask, then shows the complete view.
     * 
     * @param task the task to run
     */
    private void runInBackground(final Runnable task) {
        // doInBackground runs on an AsyncTask worker thread, so the task may block, for example in
        // sleep or send, without freezing the UI.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                // The task runs while holding the selectedFiles monitor. onSendFinished runs after
                // the lock is released and posts its work to the UI thread. If the task throws,
                // onSendFinished is skipped.
                synchronized (selectedFiles) {
                    task.run();
                }
                
                onSendFinished();
                return null;
            }
        }.execute();
    }

    /**
     * Collects file sizes and IDs for a given category.
     * 
     * @param category the data category
     * @param total output array to store total size
     * @return array of file IDs
     */
    private long[] collectSizes(DataCategory category, long[] total) {
        // Walks the category's path-to-item map once, writing one id per entry in iteration order
        // and adding up sizes. Apk entries give uid and the others give mediaId. total is a
        // one-slot output: items of 100 and 250 bytes give an array of length 2 and total[0] of
        // 350, and an empty map gives an empty array and 0.
        HashMap<String, FileItem> byPathMap = activity.getByPathMap(category);
        long[] ids = new long[byPathMap.size()];
        int i = 0;
        long totalSize = 0;
        Iterator<String> iterator = byPathMap.keySet().iterator();
        while(iterator.hasNext()) {
            String next = iterator.next();
            FileItem value = byPathMap.get(next);
            ids[i] = category == DataCategory.Apk ? value.uid : value.mediaId;
            totalSize += value.size;
            i++;
        }
        total[0] = totalSize;
        return ids;
    }

    /**
     * Starts the file sending process.
     * 
     * <p>This method:
     * <ul>
     * <li>Opens the data sender</li>
     * <li>Shows progress header</li>
     * <li>Sends each selected category sequentially</li>
     * <li>Waits briefly before and after sending</li>
     * </ul>
     * 
     * @return always true
     */
    public boolean startSending() {
        // This body runs on the worker thread, so view changes go through showHeader or
        // runOnUiThread and progress goes through handler.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DataSender sender = DataSender.getInstance(activity.getContentResolver());
                // The handler is set before the first send so that progress and item messages from
                // DataSender reach ProgressHandler on the main thread.
                sender.setHandler(handler);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                Message msg = new Message();
                // Sending started
                msg.what = 256;
                handler.sendMessage(msg);
                // The sender is marked as sending and the worker then waits one second before the
                // first category starts.
                sender.setSending(true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // One slot is reused for every file category, and each collectSizes call
                // overwrites it before the value is read.
                long[] fileTotal = new long[1];
                String title;
                // Send SMS
                if (activity.isSelected(DataCategory.Sms)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_sms);
                    showHeader(R.drawable.icon_send_sms, title);
                    // Before each send, the three fields that ProgressHandler uses for the
                    // category-wide percent are set. For record categories currentTotal is the
                    // activity's item count, and no ids are passed.
                    currentType = DataCategory.Sms;
                    sentBeforeCurrent = 0;
                    currentTotal = activity.getCount(DataCategory.Sms);
                    sender.send(MsgType.SD_TYPE_SMS, null, currentTotal);
                }
                // Send Bookmark
                if (activity.isSelected(DataCategory.Bookmark)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_bookmark);
                    showHeader(R.drawable.icon_send_bookmark, title);
                    currentType = DataCategory.Bookmark;
                    sentBeforeCurrent = 0;
                    currentTotal = activity.getCount(DataCategory.Bookmark);
                    sender.send(MsgType.SD_TYPE_BOOKMARK, null, currentTotal);
                }
                // Send CallLog
                if (activity.isSelected(DataCategory.CallLog)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_callLog);
                    showHeader(R.drawable.icon_send_calllog, title);
                    currentType = DataCategory.CallLog;
                    sentBeforeCurrent = 0;
                    currentTotal = activity.getCount(DataCategory.CallLog);
                    sender.send(MsgType.SD_TYPE_CALLLOG, null, currentTotal);
                }
                // Send Contact
                if (activity.isSelected(DataCategory.Contact)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_contact);
                    showHeader(R.drawable.icon_send_contact, title);
                    currentType = DataCategory.Contact;
                    sentBeforeCurrent = 0;
                    currentTotal = activity.getCount(DataCategory.Contact);
                    sender.send(MsgType.SD_TYPE_CONTACT, null, currentTotal);
                }
                // Send Apk
                if (activity.isSelected(DataCategory.Apk)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_apk);
                    showHeader(R.drawable.icon_send_app, title);
                    // For file categories, the ids and the byte total come from collectSizes. The
                    // total also goes into the category's own field, here appTotal.
                    long[] ids = collectSizes(DataCategory.Apk, fileTotal);
                    currentType = DataCategory.Apk;
                    sentBeforeCurrent = 0;
                    currentTotal = appTotal = fileTotal[0];
                    sender.send(MsgType.SD_TYPE_APP, ids, currentTotal);
                }
                // Send Picture
                if (activity.isSelected(DataCategory.Picture)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_photo);
                    showHeader(R.drawable.icon_send_photo, title);
                    long[] ids = collectSizes(DataCategory.Picture, fileTotal);
                    currentType = DataCategory.Picture;
                    sentBeforeCurrent = 0;
                    currentTotal = photoTotal = fileTotal[0];
                    sender.send(MsgType.SD_TYPE_PHOTO, ids, currentTotal);
                }
                // Send Audio
                if (activity.isSelected(DataCategory.Music)) {
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_audio);
                    showHeader(R.drawable.icon_send_audio, title);
                    long[] ids = collectSizes(DataCategory.Music, fileTotal);
                    currentType = DataCategory.Music;
                    sentBeforeCurrent = 0;
                    currentTotal = musicTotal = fileTotal[0];
                    sender.send(MsgType.SD_TYPE_AUDIO, ids, currentTotal);
                }
                // Send Video
                boolean bSelected = activity.isSelected(DataCategory.Video);
                if(bSelected) {
                    System.out.println("Video bSelected:" + bSelected);
                    title = getString(R.string.progress_send_title_send) + " " + getString(R.string.option_video);
                    showHeader(R.drawable.icon_send_video, title);
                    long[] ids = collectSizes(DataCategory.Video, fileTotal);
                    currentType = DataCategory.Video;
                    sentBeforeCurrent = 0;
                    currentTotal = videoTotal = fileTotal[0];
                    sender.send(MsgType.SD_TYPE_VIDEO, ids, currentTotal);
                }

                Message msg1 = new Message();
                // Sending complete
                msg1.what = 260;
                handler.sendMessage(msg1);
                // After the last category the sender is marked as not sending, the worker waits
                // two seconds and then closes it. Once the task returns, runInBackground calls
                // onSendFinished.
                sender.setSending(false);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sender.close();
            }
        };
        // runInBackground returns at once, so the progress bar is reset on the calling thread
        // while the send is still starting.
        runInBackground(runnable);
        if (progressBar != null)
            progressBar.setProgress(0);
        return true;
    }

    /**
     * Runs a task on the UI thread.
     * 
     * @param action the task to run
     */
    public void runOnUiThread(Runnable action) {
        // Posts through the host activity stored in onCreate, so it must not be called before
        // onCreate has run.
        this.activity.runOnUiThread(action);
    }

    /**
     * Updates the header with icon and title.
     * 
     * @param drawableId the icon drawable resource ID
     * @param title the title text
     */
    public void showHeader(final int drawableId, final String title) {
        // Called from the worker thread; the title string is built there, but the icon and title
        // are applied on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconView.setImageResource(drawableId);
                activity.setTitleText(title);
            }
        });
    }
    
    @Override
    public boolean handleBackPressed() {
    	// Once finished, it broadcasts the finish intent, sets RESULT_OK with an empty Intent,
    	// finishes the host and returns false. While sending it returns true and does nothing
    	// else.
    	if(this.finished) {
    		String filter = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast";
    		String intentKey = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast";
    		String value = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish";   
    		
    		Intent rebackIntent = new Intent(filter);
    		rebackIntent.putExtra(intentKey, value);     	
    		activity.sendBroadcast(rebackIntent);
    		
    		Intent data = new Intent();
            activity.setResult(Activity.RESULT_OK, data);  
	        activity.finish();
	        return false;
    	} else {
    		return true;
    	}
    }

    /**
     * Set by onCreateView; showCompleteView looks up every summary row and the total text through
     * it.
     */
    private View rootView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made here on the main thread binds to the main Looper, so messages sent from
        // the worker are handled there. It must exist before onCreateView calls startSending.
        this.handler = new ProgressHandler(this);
        // The cast requires the host to be a FileExplorerTabActivity; any other host throws
        // ClassCastException here.
        this.activity = (FileExplorerTabActivity) getActivity();
        String title;
        title = getString(R.string.progress_send_title);
        activity.setTitleText(title);
        // The return button is hidden while this fragment is in use, and onDestroyView makes it
        // visible again.
        activity.getReturnButton().setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view starts in progress mode with Stop shown; showCompleteView later switches to the
        // summary and Finish.
        rootView = inflater.inflate(R.layout.activity_huanji_sending_progress, container, false);
        progressLayout = (FrameLayout) rootView.findViewById(R.id.layout_send_progress);
        completeLayout = (FrameLayout) rootView.findViewById(R.id.layout_complete);
        progressLayout.setVisibility(View.VISIBLE);
        completeLayout.setVisibility(View.GONE);
        
        percentText = (TextView) rootView.findViewById(R.id.text_send_progress);
        iconView = (ImageView) rootView.findViewById(R.id.img_send_icon);
        fileNameText = (TextView) rootView.findViewById(R.id.text_send_file);
        remainsText = (TextView) rootView.findViewById(R.id.text_send_remains);
        stopLayout = (LinearLayout) rootView.findViewById(R.id.btn_send_stop);
        finishLayout = (LinearLayout) rootView.findViewById(R.id.btn_send_finish);
        progressBar = (ProgressBar) rootView.findViewById(R.id.img_progress_anm);
        
        stopLayout.setVisibility(View.VISIBLE);
        finishLayout.setVisibility(View.GONE);
        
        stopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop only raises the shared flag; in this class the flag selects the cancelled
				// title and total in showCompleteView.
				AppGlobals.transferCancelled = true;
			}
        });
        
        // Finish is visible only after showCompleteView, so this path runs only once sending has
        // finished.
        finishLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This action, key and value must match the ones in handleBackPressed.
				String filter = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast";
	    		String intentKey = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast";
	    		String value = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish";   
	    		
	    		Intent rebackIntent = new Intent(filter);
	    		rebackIntent.putExtra(intentKey, value);     	
	    		activity.sendBroadcast(rebackIntent);
	    		
	    		Intent data = new Intent();
	            activity.setResult(Activity.RESULT_OK, data);  
		        activity.finish();
			}
        });

        // The flag is cleared before the send starts, so a Stop from an earlier run does not
        // change this run's title or total.
        AppGlobals.transferCancelled = false;
        // The send starts from onCreateView, so each time the view is created a new send begins.
        startSending();
        return rootView;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	activity.getReturnButton().setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Stores this fragment in the activity's currentFragment field each time the fragment
        // starts.
        activity.currentFragment = this;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    // Send Complete
    public void onSendFinished() {
    	// Called on the worker thread at the end of doInBackground. The summary is built on the UI
    	// thread, and only while the activity reference from onCreate is set.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity != null)
					showCompleteView();
			}
		});
    }


    /**
     * Handler for processing progress updates from the sending thread.
     * Uses WeakReference to prevent memory leaks.
     */
    static class ProgressHandler extends Handler {
        /**
         * Holds the fragment weakly, so the handler does not keep it reachable; get() returns null
         * once it is collected, and case 261 checks for that.
         */
        WeakReference<SendingProgressFragment> activityRef;
        
        ProgressHandler(SendingProgressFragment activity) {
            activityRef = new WeakReference<SendingProgressFragment>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            SendingProgressFragment currentActivity = activityRef.get();
            switch (msg.what) {
            // Progress update
            case 258:
                // Update sent file and bytes
                // arg1 = bytes sent
                // arg2 = File size
                long numSent = msg.arg1;
                // Three layouts arrive. When both args are positive, obj is the file name. When
                // only arg1 is positive, the file size comes in obj as a Long. Otherwise the sent
                // count comes in obj and arg2 stays the size.
                long total = msg.arg2;
                if (numSent > 0L && total > 0l) {
                    currentActivity.currentFileName = (String)msg.obj;
                } else if (numSent > 0L) {
                    total = (Long)msg.obj;
                } else {
                    numSent = (Long)msg.obj;
                }
                
                // calculate progress
                int progress = (int) (numSent * 100.0 / total);
                
                /* **************
                 * calculate remains time
                 * ************** */
                // 2MB/S (2 * 1024 * 1024)
                long PerRate = 2 * 1024 * 1024;
                // Remaining time assumes 2 MiB/s and reuses total for seconds. A 10485760-byte
                // file gives 5 s, so 40 % done leaves 5*60/100 = 3 s. Any file under 2 MiB counts
                // as 1 s, so 25 % done leaves 1*75/100 = 0 s by integer division.
                total = total < PerRate ? 1 : (total / PerRate);
                int remainSeconds = (int) (total * (100 - progress) / 100);
                
                // sentBytes holds the bytes of the item in progress; a 259 resets it, so the
                // cancelled total counts that item only once.
                currentActivity.sentBytes = numSent;
                // Apk shows the stored name as it is, and other categories pass it through
                // FileUtils.getFileName. The name comes from the last 257, or from a 258 whose two
                // args were both positive.
                if(currentActivity.currentType.equals(DataCategory.Apk)) {
                	currentActivity.fileNameText.setText(currentActivity.currentFileName);
                } else {
                	currentActivity.fileNameText.setText(FileUtils.getFileName(currentActivity.currentFileName));
                }
                currentActivity.remainsText.setText(FileUtils.formatRemainingTime(remainSeconds));
                
                // set progress text
                int totalProgress = (int) ((numSent + currentActivity.sentBeforeCurrent) * 100.0 / currentActivity.currentTotal);
                
                // The percent covers the whole category: (numSent + sentBeforeCurrent) * 100 /
                // currentTotal. For example, currentTotal 1000, sentBeforeCurrent 600 and numSent
                // 200 give 80. A negative result is only printed and is not changed here.
                if (totalProgress < 0) {
                	System.out.println(totalProgress + "    numSent:" + numSent);
                }
                // Values above 100 are capped. With currentTotal 0 the double division gives
                // Infinity, which casts to Integer.MAX_VALUE and is capped to 100, or NaN when the
                // numerator is also 0, which casts to 0.
                totalProgress = totalProgress <= 100 ? totalProgress : 100;
                currentActivity.percentText.setText(String.format("%d%%", totalProgress));
                break;
            // Update current filename
            case 257:
                // obj = filename
                currentActivity.currentFileName = (String)msg.obj;
                // The name is only stored here; it reaches fileNameText on the next 258.
                break;
            case 259:
                // arg1 = MsgType transfer category
                // arg2 = total bytes transferred
                // obj = total bytes when arg2 is negative
                long sentSize = msg.arg2;
                // The finished item's bytes now count in totalSentBytes, so the in-progress count
                // is cleared to keep them from being counted twice.
                currentActivity.sentBytes = 0;
                // A negative arg2 means the size is carried in obj as a Long.
                if(sentSize < 0) {
                    sentSize = (Long)msg.obj;
                }

                // MsgType.valueOf maps the int in arg1 back to the item's type.
                MsgType sentType = MsgType.valueOf(msg.arg1);
                // Every finished item adds to the running total, whatever its category.
                currentActivity.totalSentBytes += sentSize;
                // Count the completed item for the summary
                currentActivity.tallyCompleted(sentType, sentSize);
                // Only positive sizes of the current category advance the category offset used by
                // the percent calculation.
                if (sentType == currentActivity.msgTypeOf(currentActivity.currentType)) {
                    // Example: while sending Picture with currentTotal 3000, two 1000-byte photos
                    // make sentBeforeCurrent 2000, so a later 258 with numSent 500 shows 83 %.
                    currentActivity.sentBeforeCurrent += sentSize > 0 ? sentSize : 0;
                }
                break;
            // Close Activity
            case 261:
                // The host is finished only while the fragment is still referenced and attached to
                // an activity.
                if (currentActivity != null && currentActivity.getActivity() != null) {
                    currentActivity.getActivity().finish();
                }
                break;
            default:
                break;
            }
        }
    }
}
