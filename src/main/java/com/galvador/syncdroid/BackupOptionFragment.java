/*
 * Shows eight backup categories under a header row where the user edits the backup name and note,
 * lets the user tick categories, and starts LocalBackupService with the ticked set. On creation
 * the option table is built, and a CountLoadTask counts the items in each category on a background
 * thread. When it finishes, the counts are appended to the titles and rows with a positive count
 * are enabled. Ticking a row flips its flag and selects or clears the matching source held in
 * backupSession, while onResume copies selections made in detail screens back into the flags. Both
 * start paths turn the flags into a bit mask, resolve the name, put backupSession into
 * BackupSpManager under a time key, and pass a Messenger whose handler turns each reply into a
 * toast or a progress update.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.syncdroid.backuppath.StorageSettings;
import com.galvador.syncdroid.data.DcimPhotoFileList;
import com.galvador.syncdroid.data.AudioSyncHandler;
import com.galvador.syncdroid.data.BookmarkExporter;
import com.galvador.syncdroid.data.BookmarkSyncer;
import com.galvador.syncdroid.data.CallHistory;
import com.galvador.syncdroid.data.CallLogSync;
import com.galvador.syncdroid.data.ContactList;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.data.DataProviders;
import com.galvador.syncdroid.data.VideoFileList;
import com.galvador.syncdroid.data.AudioFileList;
import com.galvador.syncdroid.data.PhotoSync;
import com.galvador.syncdroid.data.SmsHandler;
import com.galvador.syncdroid.data.PhotoFileList;
import com.galvador.syncdroid.data.VideoTransferHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

/**
 * Serves as the Dropbox auth callback and as the click listener for the menu label and all four
 * popup entries, dispatching on view id in onClick.
 */
public class BackupOptionFragment extends ListFragment implements DropboxManager.AuthCallback,
		View.OnClickListener {

	/**
	 * Display state for one category row. enabled stays false until a positive count arrives, and
	 * checked is both the tick state and the input to buildOptionMask.
	 */
	private class OptionItem {
		String title;
		String description;
		boolean visible;
		boolean checked;
		boolean enabled;
		int sortKey;
		int extraValue;
		int iconRes;

		OptionItem() {
			visible = true;
			checked = false;
			enabled = false;
			sortKey = 0;
			extraValue = 0;
			iconRes = 0;
		}
	}

	/**
	 * Row 0 is the name and note header (view type 0); rows 1 to 8 map to options[position - 1]
	 * (view type 1).
	 */
	private class OptionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One header row plus the eight entries of options.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			// Option rows return their options index boxed as an Integer, which onListItemClick
			// casts back; the header returns null so clicks on it are ignored. Example: position 3
			// yields 2, the call log entry.
			int type = getItemViewType(position);
			if (type == 1) {
				return position - 1;
			} else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return 0;
			else
				return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			int idx = 0;
			if (type == 0) {
				// Watchers are attached only when the header is freshly inflated, so a recycled
				// header view does not collect a second pair of listeners.
				boolean attachWatchers = convertView == null;
				if (convertView == null) {
					convertView = layoutInflater.inflate(
							R.layout.item_seperator, null);
				}
				TextView text = (TextView) convertView
						.findViewById(R.id.seperator_name);
				// storageLabel comes from refreshStorageInfo and changes after a storage switch,
				// so it is set on every bind.
				text.setText(storageLabel);
				EditText nameText = (EditText) convertView
						.findViewById(R.id.edit_backup_name);
				EditText noteText = (EditText) convertView
						.findViewById(R.id.edit_backup_note);
				// setText fires any watcher already attached, which only writes the same value
				// back into backupName or backupNote.
				nameText.setText(backupName);
				// The timestamp default shows as a hint while the field is empty; the start
				// methods fall back to it when backupName is empty.
				nameText.setHint(defaultName);
				noteText.setText(backupNote);
				noteText.setHint(getString(R.string.hint_backup_note));
				if (attachWatchers) {
				nameText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable arg0) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence seq, int arg1,
							int arg2, int arg3) {
						// Keeps backupName in step with every edit, so the start methods read the
						// latest text without touching the view.
						backupName = "" + seq;
					}

				});

				noteText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable arg0) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence seq, int arg1,
							int arg2, int arg3) {
						backupNote = "" + seq;
					}

				});
				}
			} else {
				if (convertView == null) {
					convertView = layoutInflater.inflate(
							R.layout.item_checkbox_backup_option, null);
				}
				idx = position - 1;
				ImageView img = (ImageView) convertView
						.findViewById(R.id.image_option);
				img.setImageResource(options[idx].iconRes);
				TextView text = (TextView) convertView
						.findViewById(R.id.checkbox_item_name);
				text.setText(options[idx].title);
				text = (TextView) convertView.findViewById(R.id.extraText);

				// Counts go only into the title; the description is the fixed text set in
				// initOptions.
				text.setText(options[idx].description);
				CheckBox check = (CheckBox) convertView
						.findViewById(R.id.check_box_id);
				// Rows stay disabled until updateOptionCounts sees a positive count for them.
				check.setEnabled(options[idx].enabled);
				check.setChecked(options[idx].checked);
				// The listener is replaced on every bind, and the final copy of the index ties it
				// to the row shown in this possibly recycled view.
				final int index = idx;
				check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The flag is flipped first, then the new state is mirrored onto the
						// matching data source. A source that backupSession has not created yet is
						// left alone, so only the flag changes.
						boolean checked = options[index].checked;
						options[index].checked = !checked;
						checked = options[index].checked;
						if (checked)
						{
							// Case numbers follow the options order: SMS, bookmarks, call log,
							// contacts, audio, photos, DCIM photos, video.
							switch (index) {
								case 0:
									if (backupSession.hasSmsHandler())
										backupSession.getSmsHandler().selectAll();
									break;
								case 1:
									if (backupSession.hasBookmarkExporter())
										backupSession.getBookmarkExporter().selectAll();
									break;
								case 2:
									if (backupSession.hasCallHistory())
										backupSession.getCallHistory().selectAll();
									break;
								case 3:
									if (backupSession.hasContactList())
										backupSession.getContactList().selectAll();
									break;
								case 4:
									if (backupSession.hasAudioFileList())
										backupSession.getAudioFileList().selectAll();
									break;
								case 5:
									if (backupSession.hasPhotoFileList())
										backupSession.getPhotoFileList().selectAll();
									break;
								case 6:
									if (backupSession.hasDcimPhotoFileList())
										backupSession.getDcimPhotoFileList().selectAll();
									break;
								case 7:
									if (backupSession.hasVideoFileList())
										backupSession.getVideoFileList().selectAll();
									break;

							}
						} else
						{
							// Unticking clears every selection in the source, so a partial choice
							// made in a detail screen is dropped as well.
							switch (index) {
								case 0:
									if (backupSession.hasSmsHandler()) {
										backupSession.getSmsHandler().clearSelection();
									}
									break;
								case 1:
									if (backupSession.hasBookmarkExporter()) {
										backupSession.getBookmarkExporter().deselectAll();
									}
									break;
								case 2:
									if (backupSession.hasCallHistory()) {
										backupSession.getCallHistory().clearSelection();
									}
									break;
								case 3:
									if (backupSession.hasContactList()) {
										backupSession.getContactList().clearSelection();
									}
									break;
								case 4:
									if (backupSession.hasAudioFileList())
										backupSession.getAudioFileList().deselectAll();
									break;
								case 5:
									if (backupSession.hasPhotoFileList()) {
										backupSession.getPhotoFileList().clearSelection();
									}
									break;
								case 6:
									if (backupSession.hasDcimPhotoFileList()) {
										backupSession.getDcimPhotoFileList().clearSelection();
									}
									break;
								case 7:
									if (backupSession.hasVideoFileList()) {
										backupSession.getVideoFileList().clearSelection();
									}
									break;
							}
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns so the list recycles header and
			// option views separately.
			return 2;
		}
	}

	/**
	 * Counting queries every provider, so it runs off the main thread. The count fields written in
	 * doInBackground are read in onPostExecute on the main thread.
	 */
	private class CountLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loadItemCounts();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			// Runs only when the task was not cancelled; onDestroy cancels it, so counts are not
			// applied to a destroyed fragment.
			updateOptionCounts();
			// Clearing the field tells onDestroy there is nothing left to cancel.
			loadTask = null;
		}

	}

	public static final String TAG = BackupOptionFragment.class
			.getSimpleName();
	private LayoutInflater layoutInflater;
	/**
	 * Sent as the isForce extra; it survives recreation through the _forceBackup key written in
	 * onSaveInstanceState and read in onCreate.
	 */
	private boolean forceBackup = true;

	/**
	 * Per-category item counts filled by loadItemCounts, clamped to zero or more, then shown in
	 * the titles.
	 */
	private int smsCount = 0;
	private int bookmarkCount = 0;
	private int callLogCount = 0;
	private int contactCount = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int photoCount = 0;
	private int photoDcimCount = 0;

	/**
	 * Shared holder of the per-category data sources. Detail fragments and the checkbox handlers
	 * work on these same objects, and the whole holder reaches the service through
	 * BackupSpManager.
	 */
	private DataProviders backupSession = new DataProviders();
	/**
	 * Created by showBackupPopup; the popup entries in onClick dismiss it, which assumes the popup
	 * has been shown.
	 */
	private PopupWindow popupWindow;
	private DropboxManager dropboxHelper = new DropboxManager();

	String storageLabel = "";
	/**
	 * Current time as yyyy-MM-dd_HH-mm-ss, set in onCreate and used both as the hint and as the
	 * fallback name.
	 */
	String defaultName;

	String backupName = "";
	String backupNote = "";
	private CountLoadTask loadTask = null;
	/**
	 * Set when a backup starts. It is held weakly so the handler does not keep a dismissed dialog
	 * alive, and each use checks get() for null.
	 */
	WeakReference<SpProgressDialog> progressDialogRef = null;
	private Handler resultHandler = new Handler() {

		// arg1 carries either a final state code or the current progress
		@Override
		public void handleMessage(Message msg) {
			// Stays null for progress values, which selects the progress branch below.
			String stateText = null;
			try {
				// Negative codes and 100 are end states; any other value counts as progress.
				// Example: an arg1 of -12 toasts the card-removed hint and closes the dialog,
				// while an arg1 of 40 sets the progress to 40.
				int state = msg.arg1;
				if (state == -1)
					stateText = getString(R.string.hint_user_cancel);
				else if (state == -2)
					stateText = getString(R.string.hint_error);
				else if (state == -3)
					stateText = getString(R.string.hint_backup_nothing);
				else if (state == -4)
					stateText = getString(R.string.hint_exist_same_name_package);
				else if (state == -11)
					stateText = getString(R.string.hint_device_connect_to_pc);
				else if (state == -12)
					stateText = getString(R.string.hint_sdcard_removed);
				else if (state == -13)
					stateText = getString(R.string.hint_exceed_amount);
				else if (state == 100)
					stateText = getString(R.string.hint_backup_complete);
			} catch (Exception e) {
				// getString throws when the fragment is no longer attached to an activity, so the
				// message is logged and dropped.
				AppGlobals.writeLog(TAG + " " + e.getMessage());
				return;
			}
			if (stateText != null) {
				// Uses the application context so the toast can still show after the fragment's
				// activity is gone.
				Context dlg = AppGlobals.appContext;
				if (dlg != null) {
					Toast.makeText(dlg, stateText, Toast.LENGTH_SHORT)
							.show();
				}

				SpProgressDialog dialog = progressDialogRef.get();
				if (dialog != null)
					dialog.dismissAllowingStateLoss();
			} else {
				SpProgressDialog progressDialog = progressDialogRef.get();
				if (progressDialog != null) {
					// A String in obj replaces the dialog message alongside the progress value.
					progressDialog.setProgress(msg.arg1);
					if (msg.obj instanceof String)
						progressDialog.setMessage((String) msg.obj);
				}
			}
		}
	};

	/**
	 * Index order fixes both the row order and the bit each row sets in buildOptionMask.
	 */
	private OptionItem options[] = new OptionItem[8];

	/**
	 * Backup path for Dropbox, run directly or after authorization through onAuthenticated. It needs
	 * a network connection, checks the name with isReserved, and asks for storage strategy 2.
	 */
	private void startBackup() {

		// Checked before anything else, so nothing is written to preferences when there is no
		// network.
		if (!FileUtils.isNetworkAvailable()) {
			Toast.makeText(getActivity(),
					getString(R.string.hint_network_unavailable),
					Toast.LENGTH_SHORT).show();
			return;
		}
		int opts = buildOptionMask();
		if (opts == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.hint_check_backup_option),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// An empty name falls back to defaultName and stores the parsed value plus one under
		// PrefKeyNameIndex. Example: a default ending in 14-05-37 stores 38.
		String name = backupName;
		if (name.length() == 0) {
			name = defaultName;
			SharedPreferences preferences = AppGlobals.appContext
					.getSharedPreferences("DefaultNameIndex", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// seconds part of the default name
			long idx = Long.parseLong(defaultName.substring(17));
			editor.putLong("PrefKeyNameIndex", idx + 1);
			editor.commit();
		}

		// Runs after the fallback, so a default name is validated too.
		if (!FileUtils.isValidFileName(name)) {
			Toast.makeText(getActivity(), "invalide file name",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (BackupNameTracker.getInstance().isReserved(name)) {
			String text = "a package with name [" + name + "] exists";
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is shown before the service starts, so early progress messages find it
		// through progressDialogRef.
		SpProgressDialog dialog = new SpProgressDialog("backup");
		dialog.show(getFragmentManager(), "aaa");
		progressDialogRef = new WeakReference<SpProgressDialog>(dialog);
		String note = backupNote;
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplication(),
				LocalBackupService.class);
		intent.putExtra("backupName", name);
		intent.putExtra("backupNote", note);
		intent.putExtra("isForce", forceBackup);
		intent.putExtra("backupOption", opts);
		intent.putExtra("action", "com.galvador.syncdroid.doBackup");
		// The Messenger wraps resultHandler, so the service's replies are handled on this
		// fragment's main-thread handler.
		intent.putExtra("EXTRA_MESSENGER", new Messenger(resultHandler));
		intent.putExtra("StorageStrategy", 2);
		Time time = new Time();
		time.setToNow();
		// The current time in milliseconds is the key. The intent carries only this key, while the
		// DataProviders object with all selections stays in BackupSpManager.
		String sessionKey = time.toMillis(false) + "";
		BackupSpManager.getInstance().put(sessionKey, backupSession);
		intent.putExtra("backupSpManager", sessionKey);
		getActivity().startService(intent);
	}

	/**
	 * Follows the same sequence as startBackup, but skips the network check and the
	 * StorageStrategy extra and rejects a name when BackupNameTracker.hasName reports it. It is
	 * reached from the SD card entry after the free-space check.
	 */
	private void startBackupChecked() {
		int opts = buildOptionMask();
		if (opts == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.hint_check_backup_option),
					Toast.LENGTH_SHORT).show();
			return;
		}

		String name = backupName;
		if (name.length() == 0) {
			name = defaultName;
			SharedPreferences preferences = AppGlobals.appContext
					.getSharedPreferences("DefaultNameIndex", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// seconds part of the default name
			long idx = Long.parseLong(defaultName.substring(17));
			editor.putLong("PrefKeyNameIndex", idx + 1);
			editor.commit();
		}

		if (!FileUtils.isValidFileName(name)) {
			Toast.makeText(getActivity(), "invalide file name",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (BackupNameTracker.getInstance().hasName(name)) {
			String text = "a package with name " + name + " exists";

			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			return;
		}
		SpProgressDialog dialog = new SpProgressDialog("backup");
		dialog.show(getFragmentManager(), "aaa");
		progressDialogRef = new WeakReference<SpProgressDialog>(dialog);
		String note = backupNote;
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplication(),
				LocalBackupService.class);
		intent.putExtra("backupName", name);
		intent.putExtra("backupNote", note);
		intent.putExtra("isForce", forceBackup);
		intent.putExtra("backupOption", opts);
		Time time = new Time();
		time.setToNow();
		String sessionKey = time.toMillis(false) + "";
		BackupSpManager.getInstance().put(sessionKey, backupSession);
		intent.putExtra("backupSpManager", sessionKey);
		intent.putExtra("action", "com.galvador.syncdroid.doBackup");
		intent.putExtra("EXTRA_MESSENGER", new Messenger(resultHandler));
		getActivity().startService(intent);
	}

	@Override
	public void onAuthenticated() {
		// Authorization has finished, so the backup starts through the same checks as for an
		// account that was already linked.
		startBackup();
	}

	/**
	 * Builds the header text from the chosen storage. Free bytes are available blocks times block
	 * size; total bytes are block count times block size. Example: 4096-byte blocks with 250000
	 * free give 1024000000 bytes before FileUtils.formatSize.
	 */
	private void refreshStorageInfo() {
		String path = StorageSettings.getInstance().getStoragePath();
		StatFs fs = new StatFs(path);
		long blockSize = fs.getBlockSize();
		long blockCount = fs.getBlockCount();
		long availCount = fs.getAvailableBlocks();
		storageLabel = getString(R.string.string_sdcard) + " : "
				+ StorageSettings.getInstance().getRootPath() + "\n"
				+ FileUtils.formatSize(availCount * blockSize) + "/"
				+ FileUtils.formatSize(blockCount * blockSize);
	}

	/**
	 * Bits are not in index order: audio uses 0x20 and photos 0x10, DCIM photos 0x80 and video
	 * 0x40. Example: SMS, contacts and photos ticked give 0x1 | 0x8 | 0x10 = 0x19 (25). A result
	 * of zero means nothing is ticked, and both start methods stop.
	 */
	private int buildOptionMask() {
		int opts = 0;
		if (options[0].checked)
			opts = opts | 0x1;
		if (options[1].checked)
			opts = opts | 0x2;
		if (options[2].checked)
			opts = opts | 0x4;
		if (options[3].checked)
			opts = opts | 0x8;
		if (options[4].checked)
			opts = opts | 0x20;
		if (options[5].checked)
			opts = opts | 0x10;
		if (options[6].checked)
			opts = opts | 0x80;
		if (options[7].checked)
			opts = opts | 0x40;
		return opts;
	}

	/**
	 * Fills all eight slots. It must run before the adapter is set, because getView and
	 * buildOptionMask read options without null checks.
	 */
	private void initOptions() {
		OptionItem item = new OptionItem();
		item.title = getString(R.string.option_sms);
		item.description = getString(R.string.backup_sms_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_sms;
		options[0] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_bookmark);
		item.description = getString(R.string.backup_bookmark_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_bookmark;
		options[1] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_callLog);
		item.description = getString(R.string.backup_calllog_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_calllog;
		options[2] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_contact);
		item.description = getString(R.string.backup_contact_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_contact;
		options[3] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_audio);
		item.description = getString(R.string.backup_audio_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_audio;
		options[4] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_photo);
		item.description = getString(R.string.backup_photo_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_photo;
		options[5] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_photo_dcim);
		item.description = getString(R.string.backup_photo_dcim_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_photodcim;
		options[6] = item;
		item = new OptionItem();
		item.title = getString(R.string.option_video);
		item.description = getString(R.string.backup_video_desc);
		item.visible = true;
		item.checked = false;
		item.iconRes = R.drawable.icon_video;
		options[7] = item;
	}

	/**
	 * Anchored below the activity's optionrelative layout and shifted right by its screen x
	 * position plus its width. All four entries route back to this fragment's onClick.
	 */
	private void showBackupPopup() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View viewlayout = inflater.inflate(R.layout.pw_app_menu, null);
		popupWindow = new PopupWindow(getActivity());
		popupWindow.setContentView(viewlayout);
		popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		RelativeLayout relayout = (RelativeLayout) getActivity().findViewById(
				R.id.optionrelative);
		int[] location = new int[2];
		relayout.getLocationOnScreen(location);
		popupWindow.showAsDropDown(relayout, location[0] + relayout.getWidth(),
				0);
		TextView item1 = (TextView) viewlayout.findViewById(R.id.pw_save_sdcard);
		TextView item2 = (TextView) viewlayout
				.findViewById(R.id.pw_switch_sdcard);
		TextView item3 = (TextView) viewlayout
				.findViewById(R.id.pw_save_dropbox);
		TextView item4 = (TextView) viewlayout
				.findViewById(R.id.pw_switch_dropbox);
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);
		item4.setOnClickListener(this);
	}

	/**
	 * Appends the count to each title and enables rows whose count is positive; rows with zero
	 * stay disabled. Example: 12 messages turn the SMS title into title(12). Each call adds
	 * another suffix, and its only caller is CountLoadTask.onPostExecute.
	 */
	private void updateOptionCounts() {
		options[0].title += "(" + smsCount + ")";
		if (smsCount > 0) {
			options[0].enabled = true;
		}
		options[1].title += "(" + bookmarkCount + ")";
		if (bookmarkCount > 0) {
			options[1].enabled = true;
		}
		options[2].title += "(" + callLogCount + ")";
		if (callLogCount > 0) {
			options[2].enabled = true;
		}
		options[3].title += "(" + contactCount + ")";
		if (contactCount > 0 ) {
			options[3].enabled = true;
		}
		options[4].title += "(" + audioCount + ")";
		if (audioCount > 0 ) {
			options[4].enabled = true;
		}
		options[5].title += "(" + photoCount + ")";
		if (photoCount > 0)
			options[5].enabled = true;
		options[6].title += "(" + photoDcimCount + ")";
		if (photoDcimCount > 0) {
			options[6].enabled = true;
		}
		options[7].title += "(" + videoCount + ")";
		if (videoCount > 0) {
			options[7].enabled = true;
		}
		// Rebinds the visible rows so the new titles and enabled states show.
		refreshList();
	}

	/**
	 * Runs on the CountLoadTask thread. Each counting call gets null and true, and a negative
	 * result is treated as zero so no title shows a negative count.
	 */
	void loadItemCounts() {
		SmsHandler smsHandler = new SmsHandler(AppGlobals.appContext
				.getContentResolver(), null);
		smsCount = smsHandler.queryMessages(null, true);
		if (smsCount < 0)
			smsCount = 0;
		BookmarkSyncer bookmarkSyncer = new BookmarkSyncer(AppGlobals.appContext
				.getContentResolver(), null);
		bookmarkCount = bookmarkSyncer.processBookmarks(null, true);
		if (bookmarkCount < 0)
			bookmarkCount = 0;
		CallLogSync syncCallLog = new CallLogSync(AppGlobals.appContext
				.getContentResolver(), null);
		callLogCount = syncCallLog.queryCallLogs(null, true);
		if (callLogCount < 0)
			callLogCount = 0;
		ContactManager contactManager = new ContactManager(AppGlobals.appContext
				.getContentResolver(), null);
		contactCount = contactManager.queryContacts(null, true);
		if (contactCount < 0)
			contactCount = 0;
		AudioSyncHandler audioSyncHandler = new AudioSyncHandler(AppGlobals.appContext
				.getContentResolver(), null);
		audioCount = audioSyncHandler.sendAudios(null, true);
		if (audioCount < 0)
			audioCount = 0;
		PhotoSync photoSync = new PhotoSync(AppGlobals.appContext.getContentResolver(),
				null, false);
		photoCount = photoSync.scanPhotos(false);
		photoSync = new PhotoSync(AppGlobals.appContext.getContentResolver(), null,
				true);
		// Photos and DCIM photos use two PhotoSync instances that differ only in the boolean
		// passed to the constructor and to scanPhotos.
		photoDcimCount = photoSync.scanPhotos(true);
		if (photoCount < 0)
			photoCount = 0;
		if (photoDcimCount < 0)
			photoDcimCount = 0;
		VideoTransferHandler videoTransferHandler = new VideoTransferHandler(
				AppGlobals.appContext.getContentResolver(), null);
		videoCount = videoTransferHandler.sendVideoList(null, true);
		if (videoCount < 0)
			videoCount = 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.optiontext:
				showBackupPopup();
				break;
			case R.id.pw_save_sdcard:
				popupWindow.dismiss();
				String bpath = StorageSettings.getInstance().getRootPath();
				String root = String.valueOf(Environment
						.getExternalStorageDirectory());
				// Storage outside the primary external storage directory needs a saved rootDocUri
				// setting. Without one, the user is told to grant SD card permission and nothing
				// starts.
				if (!bpath.startsWith(root)) {
					if (Build.VERSION.SDK_INT >= 19) {
						getActivity().getExternalFilesDirs(null);
					}
					if (TextUtils.isEmpty(AppGlobals.appContext
							.getSharedPreferences("Settings", Context.MODE_PRIVATE)
							.getString("rootDocUri", "")))
						{
							Toast.makeText(AppGlobals.appContext,
									R.string.settingSdcardpermission,
									Toast.LENGTH_SHORT).show();
							return;
						}
				}
				// The size is a rough estimate: fixed allowances for SMS (50 MiB) and for each of
				// call log, bookmarks and contacts (2 MiB), plus the real totals for media.
				// Example: SMS and contacts alone give 52 MiB, or 54525952 bytes.
				long totalsize = 0;
				long smsSize = options[0].checked ? 50 * 1024 * 1024 : 0;
				totalsize = totalsize + smsSize;
				long callLogSize = options[2].checked ? 2 * 1024 * 1024 : 0;
				totalsize = totalsize + callLogSize;
				long bookmarkSize = options[1].checked ? 2 * 1024 * 1024 : 0;
				totalsize = totalsize + bookmarkSize;
				long contactSize = options[3].checked ? 2 * 1024 * 1024 : 0;
				totalsize = totalsize + contactSize;
				long audioSize = options[4].checked ? new AudioSyncHandler(
						getActivity().getContentResolver(), null)
						.getTotalSize() : 0;
				totalsize = totalsize + audioSize;
				long videoSize = options[7].checked ? new VideoTransferHandler(
						getActivity().getContentResolver(), null)
						.getTotalVideoSize() : 0;
				totalsize = totalsize + videoSize;
				long photoSize = options[5].checked ? new PhotoSync(getActivity()
						.getContentResolver(), null, false)
						.getTotalSize(false) : 0;
				totalsize = totalsize + photoSize;
				long photoDcimSize = options[6].checked ? new PhotoSync(
						getActivity().getContentResolver(), null, true)
						.getTotalSize(true) : 0;
				totalsize = totalsize + photoDcimSize;
				// Free space is measured on the storage path, while the permission check above
				// uses the root path.
				String path = StorageSettings.getInstance().getStoragePath();
				StatFs fs = new StatFs(path);
				long availableBlocks = fs.getAvailableBlocks();
				long blockSize = fs.getBlockSize();
				long emptySize = availableBlocks * blockSize;
				// Starts only when the estimate fits in the free bytes of that path.
				if (totalsize <= emptySize) {
					startBackupChecked();
				} else {
					Toast.makeText(getActivity(), R.string.isEnough,
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case R.id.pw_switch_sdcard:
				// After a switch, the storage label is rebuilt and the list redrawn so the header
				// shows the new location.
				SwitchSdcardDlgFragment switchDlgFragment = new SwitchSdcardDlgFragment();
				switchDlgFragment
						.setListener(new SwitchSdcardDlgFragment.SwitchListener() {
							@Override
							public void onSwitched() {
								refreshStorageInfo();
								refreshList();
							}
						});
				switchDlgFragment.show(getActivity()
						.getSupportFragmentManager(), "SwitchSdcardDlgFragment");
				popupWindow.dismiss();
				break;
			case R.id.pw_save_dropbox:
				// A linked account starts at once. Otherwise this fragment becomes the auth
				// listener, and onAuthenticated starts the backup later.
				if (dropboxHelper.isLinked()) {
					startBackup();
				} else {
					dropboxHelper.setAuthListener(this);
					dropboxHelper.startAuthentication(getActivity());
				}
				popupWindow.dismiss();
				break;

			case R.id.pw_switch_dropbox:
				// Switching accounts needs an existing link; the popup stays open when there is
				// none, because the return comes before the dismiss.
				if (!dropboxHelper.isLinked()) {
					Toast toast = Toast.makeText(getActivity(),
							"No dropbox account is login", Toast.LENGTH_SHORT);
					toast.show();
					return;

				}
				SwitchDropboxDlgFragment spd = new SwitchDropboxDlgFragment(
						dropboxHelper);
				spd.setListener(new SwitchDropboxDlgFragment.SwitchListener() {
					@Override
					public void onSwitched() {
					}
				});
				spd.show(getActivity()
						.getSupportFragmentManager(), "SwitchDropboxDlgFragment");
				popupWindow.dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The menu label lives in the activity layout, so this fragment must be hosted by an
		// activity whose layout holds optiontext.
		TextView textView = (TextView) getActivity().findViewById(
				R.id.optiontext);
		textView.setVisibility(View.VISIBLE);
		textView.setText(getString(R.string.menu_backup_to));
		textView.setOnClickListener(this);
		if (savedInstanceState != null) {
			forceBackup = savedInstanceState.getBoolean("_forceBackup");
		}
		// Options, storage label and inflater are set up before the adapter, because getView uses
		// all three.
		initOptions();
		refreshStorageInfo();
		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		OptionListAdapter optionListAdapter = new OptionListAdapter();
		setListAdapter(optionListAdapter);

		// Counting starts here; until it finishes, rows show titles without counts and stay
		// disabled.
		loadTask = new CountLoadTask();
		loadTask.execute();
		SharedPreferences preferences = AppGlobals.appContext.getSharedPreferences(
				"DefaultNameIndex", Context.MODE_PRIVATE);
		long idx = preferences.getLong("PrefKeyNameIndex", 1);
		long time = System.currentTimeMillis();
		// The 19-character result puts the seconds at positions 17 and 18, which the start methods
		// parse.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String formatString = format.format(time);
		defaultName = formatString;

	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Relies on getItem's index mapping; the header row yields null and does nothing.
		Object obj = getListAdapter().getItem(position);

		if (obj == null)
			return;
		ListFragment itemsFragment = null;
		Integer value = (Integer) obj;

		FragmentActivity activity = getActivity();
		if (value.intValue() == 0) {
			FragmentSmsItems fragment = new FragmentSmsItems();
			itemsFragment = fragment;
			SmsHandler sms = null;
			// Both branches fetch the source from backupSession. Only when it did not exist before
			// is the detail fragment told to load asynchronously; the same pattern repeats for
			// each category below.
			if (!backupSession.hasSmsHandler()) {
				sms = backupSession.getSmsHandler();
				fragment.setAsync(true);
			} else {
				sms = backupSession.getSmsHandler();
			}
			fragment.setItems(sms);
		} else if (value.intValue() == 1) {
			FragmentBookmarkItems fragment = new FragmentBookmarkItems();
			itemsFragment = fragment;
			BookmarkExporter source = null;
			if (!backupSession.hasBookmarkExporter()) {
				source = backupSession.getBookmarkExporter();
				fragment.setLoadAsync(true);
			} else {
				source = backupSession.getBookmarkExporter();
			}
			fragment.setBookmarkList(source);
		} else if (value.intValue() == 2) {
			FragmentCallLogItems fragment = new FragmentCallLogItems();
			itemsFragment = fragment;
			CallHistory source = null;

			if (!backupSession.hasCallHistory()) {
				source = backupSession.getCallHistory();
				fragment.setLoadAsync(true);
			} else {
				source = backupSession.getCallHistory();
			}
			fragment.setCallLogList(source);
		} else if (value.intValue() == 3) {
			itemsFragment = new FragmentContactItems();
			ContactList source = null;
			if (!backupSession.hasContactList()) {
				source = backupSession.getContactList();
				((FragmentContactItems) itemsFragment).setLoadAsync(true);
			} else {
				source = backupSession.getContactList();
			}
			((FragmentContactItems) itemsFragment).setContactList(source);
		} else if (value.intValue() == 4) {
			itemsFragment = new FragmentAudioItems();
			AudioFileList source = null;
			if (!backupSession.hasAudioFileList()) {
				source = backupSession.getAudioFileList();
				((FragmentAudioItems) itemsFragment).setLoadAsync(true);
			} else {
				source = backupSession.getAudioFileList();
			}
			((FragmentAudioItems) itemsFragment).setAudioList(source);
		} else if (value.intValue() == 5) {

			itemsFragment = new FragmentPhotoItems();
			PhotoFileList source = null;

			if (!backupSession.hasPhotoFileList()) {
				source = backupSession.getPhotoFileList();
				((FragmentPhotoItems) itemsFragment).setAsyncLoad(true);
			} else {
				source = backupSession.getPhotoFileList();
			}
			((FragmentPhotoItems) itemsFragment).setPhotoSource(source);
		} else if (value.intValue() == 6) {
			itemsFragment = new FragmentPhotoDcimItems();
			DcimPhotoFileList source = null;
			if (!backupSession.hasDcimPhotoFileList()) {
				source = backupSession.getDcimPhotoFileList();
				((FragmentPhotoDcimItems) itemsFragment).setAsyncLoad(true);
			} else {
				source = backupSession.getDcimPhotoFileList();
			}
			((FragmentPhotoDcimItems) itemsFragment).setPhotoSource(source);
		} else if (value.intValue() == 7) {
			itemsFragment = new FragmentVideoItems();
			VideoFileList source = null;
			// For video, the flag set on a new source is setAllSelected rather than an async-load
			// flag.
			if (!backupSession.hasVideoFileList()) {
				source = backupSession.getVideoFileList();
				((FragmentVideoItems) itemsFragment).setAllSelected(true);
			} else {
				source = backupSession.getVideoFileList();
			}
			((FragmentVideoItems) itemsFragment).setVideoList(source);
		} else {
			return;
		}
		((ActivityOption) activity).showFragment(itemsFragment);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		// Completing auth runs while the listener set in onClick is still attached; the listener
		// is cleared only afterwards.
		if (!dropboxHelper.isLinked())
			dropboxHelper.completeAuth();
		dropboxHelper.setAuthListener(null);
		// Copies selections made in detail fragments back into the tick flags, so a category
		// counts as ticked when at least one item is selected. Categories whose source does not
		// exist keep their current flag.
		if (backupSession.hasSmsHandler())
			options[0].checked = (backupSession.getSmsHandler().getSelectedCount() > 0);
		if (backupSession.hasBookmarkExporter())

			options[1].checked = (backupSession.getBookmarkExporter().getSelectedCount() > 0);
		if (backupSession.hasCallHistory())
			options[2].checked = (backupSession.getCallHistory().selectedCount() > 0);
		if (backupSession.hasContactList())
			options[3].checked = (backupSession.getContactList().selectedCount() > 0);
		if (backupSession.hasAudioFileList())
			options[4].checked = (backupSession.getAudioFileList().getSelectedCount() > 0);
		if (backupSession.hasPhotoFileList())
			options[5].checked = (backupSession.getPhotoFileList().selectedCount() > 0);
		if (backupSession.hasDcimPhotoFileList())
			options[6].checked = (backupSession.getDcimPhotoFileList().selectedCount() > 0);
		if (backupSession.hasVideoFileList())
			options[7].checked = (backupSession.getVideoFileList().selectedCount() > 0);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("_forceBackup", forceBackup);
		}
	}

	void refreshList() {
		// The cast assumes the OptionListAdapter set in onCreate is still the list adapter.
		OptionListAdapter listAdapter = (OptionListAdapter) getListAdapter();
		listAdapter.notifyDataSetChanged();
	}

}
