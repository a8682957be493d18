/*
 * Hosts a fragment container for choosing data to send, and stores state that its fragments read
 * back: a selected flag per data category, counts for four of them, cached media folders with
 * their file lists, and the installed-app list. onCreate reads the launching extras and collects
 * media-store video names. It adds the first fragment only on a fresh start, and later screens are
 * swapped in through replaceFragment, which records currentFragment. Back presses go to
 * currentFragment when it implements BackPressHandler; otherwise a quit dialog appears. A full
 * wake lock is held between onResume and onPause, and onDestroy disconnects the DataSender.
 * loadMedia for Video depends on videoNames, so it must run after onCreate.
 */
package com.calrorex.fileexplorer.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import explorer.core.file.data.AppSettings;
import explorer.core.file.data.DataScanner;
import explorer.core.file.data.FileFolder;
import explorer.core.file.data.FileIconHelper;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileSortHelper;
import explorer.core.file.util.FileUtils;

import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.sync.DataSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class FileExplorerTabActivity extends Activity {
	private static final String logTag = FileExplorerTabActivity.class.getSimpleName();
	/**
	 * Both are overwritten in onCreate from the "tab" and "category" intent extras when extras are
	 * present.
	 */
	private int tab = FileUtils.DEFAULT_TAB;
	private int category = 0;
	private TextView titleView;
	private Button returnButton;
	/**
	 * The fragment most recently added or swapped in by addBrowserFragment or replaceFragment.
	 * onBackPressed and QuitDialog route their calls to it.
	 */
	Fragment currentFragment;
	PowerManager powerManager = null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
	 * the activity is in the foreground.
	 */
	PowerManager.WakeLock wakeLock = null;
	ActionMode actionMode;
	private CategoryFragment fileFragment;
	private CategorySelectFragment browserFragment;
	private SendingProgressFragment mediaFragment;
	private AppFragment appFragment;
	private QuitDialog quitDialog;

	/**
	 * Set through setSelection and read through isSelected. Each category has its own flag.
	 */
	private boolean smsSelected = false, bookmarkSelected = false, callLogSelected = false, contactSelected = false;
	private boolean apkSelected = false, pictureSelected = false, musicSelected = false, videoSelected = false;
	/**
	 * Only Contact, Sms, Bookmark and CallLog keep a count. getCount returns 0 for every other
	 * category.
	 */
	private int smsCount = 0, bookmarkCount = 0, callLogCount = 0, contactCount = 0;
	/**
	 * Bare file names, without directories, of every media-store video. loadMedia keeps a video
	 * file only when its name is in this list.
	 */
	private List<String> videoNames;

	private FileSortHelper scanner = new FileSortHelper();
	// Application data cache
	private ArrayList<FileItem> apps = new ArrayList<FileItem>();
	/**
	 * Filled by loadMedia. Each folder path is the key into the matching folder-files map.
	 */
	private ArrayList<FileFolder> pictureFolders = new ArrayList<FileFolder>();
	private HashMap<String, ArrayList<FileItem>> pictureFolderFiles = new HashMap<String, ArrayList<FileItem>>();
	private ArrayList<FileFolder> musicFolders = new ArrayList<FileFolder>();
	private HashMap<String, ArrayList<FileItem>> musicFolderFiles = new HashMap<String, ArrayList<FileItem>>();
	private ArrayList<FileFolder> videoFolders = new ArrayList<FileFolder>();
	private HashMap<String, ArrayList<FileItem>> videoFolderFiles = new HashMap<String, ArrayList<FileItem>>();
	/**
	 * Returned by getByPathMap, one map for each of the four file categories.
	 */
	private HashMap<String, FileItem> apkByPath = new HashMap<String, FileItem>();
	private HashMap<String, FileItem> musicByPath = new HashMap<String, FileItem>();
	private HashMap<String, FileItem> videoByPath = new HashMap<String, FileItem>();
	private HashMap<String, FileItem> pictureByPath = new HashMap<String, FileItem>();
	
	/**
	 * Null until onCreate builds it from the application context.
	 */
	private FileIconHelper helper;

	/**
	 * Uses add rather than replace, and no back stack entry, so this fragment is the bottom
	 * screen. onCreate calls it only when savedInstanceState is null, because after recreation the
	 * FragmentManager restores its fragments itself.
	 */
	private void addBrowserFragment() {
		if (browserFragment == null) {
			browserFragment = new CategorySelectFragment();
		}
		FragmentManager fm = getFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.add(R.id.fragment_container, browserFragment, CategorySelectFragment.TAG);
		t.commit();
		currentFragment = browserFragment;
	}

	private void showQuitDialog() {
		// Builds a new dialog only when none is showing, so repeated back presses do not stack
		// dialogs.
		if(quitDialog == null || !quitDialog.isVisible()){
			Bundle args = new Bundle();
			args.putString("msg", getString(R.string.clone_progress_finish_receive_dialog_title));
			quitDialog = new QuitDialog();
			// Gives the dialog a direct reference to this activity. onConfirmed falls back to
			// getActivity() when the reference is missing.
			quitDialog.setActivity(this);
			quitDialog.setArguments(args);
			quitDialog.show(this.getFragmentManager(), "quit");
		}
	}

	/**
	 * Returns true when the fragment consumed the press. False lets the activity run its default
	 * back behaviour.
	 */
	static public interface BackPressHandler {
		boolean handleBackPressed();
	}

	/**
	 * Called by QuitDialog just before the activity finishes. The returned value is ignored.
	 */
	static public interface ExitListener {
		public boolean onExit();
	}


	/**
	 * Rebuilds the folder list and folder-to-files map for Picture, Music or Video, and returns
	 * the total number of files kept. Any other category uses the picture caches. Each media-store
	 * row only identifies a parent directory. That directory is then listed with the category's
	 * file filter, so the count comes from the listing, not from the rows.
	 */
	public int loadMedia(DataScanner.DataCategory type) {
		int ret = 0;
		DataScanner dataScanner = new DataScanner(this);
		List<FileFolder> folderList = null;
		HashMap<String, ArrayList<FileItem>> folderItemMap = null;
		Set<String> haveFolders = new HashSet<String>();
		switch ( type ) {
		case Picture:
			folderList = pictureFolders;
			folderItemMap = pictureFolderFiles;
			break;
		case Music:
			folderList = musicFolders;
			folderItemMap = musicFolderFiles;
			break;
		case Video:
			folderList = videoFolders;
			folderItemMap = videoFolderFiles;
			break;

		default:
			folderList = pictureFolders;
			folderItemMap = pictureFolderFiles;
			break;
		}
		// Clears the previous results so that a reload replaces the caches instead of appending to
		// them.
		folderList.clear();
		folderItemMap.clear();
		haveFolders.clear();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getContentResolver();
		Cursor cursor = dataScanner.queryMedia(type, scanner.getExcludedPaths());
		String firstFile = null;
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			if (firstFile == null)
				firstFile = path;
			File fFile = new File(path);
			File fParent = fFile.getParentFile();
			if ( fParent == null ) {
				continue;
			}
			String parentPath = fParent.getAbsolutePath();
			// Each directory is listed once, however many rows it has. For rows /a/1.jpg, /a/2.jpg
			// and /b/3.jpg, only /a and /b are listed, and /a keeps /a/1.jpg as its first file.
			if ( haveFolders.contains(parentPath)) {
				continue;
			}

			haveFolders.add(parentPath);
			FileFolder folder = new FileFolder();
			folder.setPath(parentPath);
			folder.setFirstFilePath(path);

			File parent = new File(parentPath);
			File[] files = parent.listFiles(dataScanner.getFileFilter(type));
			// listFiles returns null when the path cannot be listed. An empty or null listing
			// skips the folder, but a folder whose files are all filtered out is still added with
			// count 0.
			if ( files != null && files.length > 0 ) {
				ArrayList<FileItem> items = new ArrayList<FileItem>();
				int count = 0;
				for ( File f : files ) {
					String filePath = f.getAbsolutePath();
					if ( !FileUtils.isSupportedFile(filePath) || !FileUtils.isVisibleFile(filePath) ) {
						continue;
					}
					FileItem item = FileUtils.createFileItem(f, dataScanner.getSortType(), AppSettings.getInstance().isShowHidden());
					if (item == null) {
						continue;
					}
					// Only Video is narrowed this way, by comparing the enum name. A file is kept
					// only if some media-store video has the same file name, in any directory.
					if (type.toString().equals("Video") && !videoNames.contains(item.name)) {
						continue;
					}
					items.add(item);
					++count;
				}
				// Adds up across folders. For example, folders with 3 and 5 kept files return 8.
				ret += count;
				folder.setCount(count);
				folderItemMap.put(folder.getPath(), items);
				folderList.add(folder);
			}
		}
		cursor.close();
		return ret;
	}

	public View getReturnButton() {
		return returnButton;
	}

	public ActionMode getActionMode() {
		return actionMode;
	}

	// Collects the file names of all videos known to the media store
	public List<String> getVideoNames() {
		List<String> names = new ArrayList<>();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		while(cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			// Keeps the text after the last '/'. "/sdcard/DCIM/a.mp4" becomes "a.mp4", and a path
			// with no slash is kept whole. Duplicate names from different folders are all kept.
			names.add(path.substring(path.lastIndexOf("/") + 1));
		}
		cursor.close();
		return names;
	}
	
	public ArrayList<FileItem> getApps() {
		return apps;
	}

	public Fragment getFileFragment() {
		// Created on first request and cached, so every call returns the same instance.
		// getAppFragment and getMediaFragment work the same way.
		if ( fileFragment == null ) {
			fileFragment = new CategoryFragment();
		}
		return fileFragment;
	}

	public int getCount(DataScanner.DataCategory t) {
		int count = 0;
		switch ( t ) {
		case Contact:
			count = contactCount;
			break;
		case Sms:
			count = smsCount;
			break;
		case Bookmark:
			count = bookmarkCount;
			break;
		case CallLog:
			count = callLogCount;
			break;
		default:
			break;
		}
		return count;
	}

	/**
	 * Returns null for any category other than Apk, Picture, Music and Video.
	 */
	public HashMap<String, FileItem> getByPathMap( DataScanner.DataCategory type ) {
		HashMap<String, FileItem> map = null;
		switch ( type ) {
		case Apk:
			map = apkByPath;
			break;
		case Picture:
			map = pictureByPath;
			break;
		case Music:
			map = musicByPath;
			break;
		case Video:
			map = videoByPath;
			break;

		default:
			break;
		}
		return map;
	}

	/**
	 * Returns null for anything but Picture, Music and Video. getFolders follows the same rule.
	 */
	public HashMap<String, ArrayList<FileItem>> getFolderFilesMap( DataScanner.DataCategory type ) {
		HashMap<String, ArrayList<FileItem>> map = null;
		switch ( type ) {
		case Picture:
			map = pictureFolderFiles;
			break;
		case Music:
			map = musicFolderFiles;
			break;
		case Video:
			map = videoFolderFiles;
			break;

		default:
			break;
		}
		return map;
	}

	public FileIconHelper getHelper() {
		return helper;
	}

	public Fragment getAppFragment() {
		if ( appFragment == null ) {
			appFragment = new AppFragment();
		}
		return appFragment;
	}

	public ArrayList<FileFolder> getFolders(DataScanner.DataCategory type) {
		ArrayList<FileFolder> folders = null;
		switch ( type ) {
		case Picture:
			folders = pictureFolders;
			break;
		case Music:
			folders = musicFolders;
			break;
		case Video:
			folders = videoFolders;
			break;

		default:
			break;
		}
		return folders;
	}


	/**
	 * Replaces the app cache with either only system apps or only user apps, and returns how many
	 * were added. If the package query throws a RuntimeException or returns nothing, the exception
	 * is logged and 0 is returned with the cache left untouched.
	 */
	public int loadInstalledApps(boolean showSystem) {
		int ret = 0;
		PackageManager pm = AppGlobals.appContext.getPackageManager();
		List<PackageInfo> installApps = null;
		try {
			installApps = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (RuntimeException e) {
			AppGlobals.writeLog(logTag + " " + e.getMessage());
		}

		if ( pm == null || installApps == null || installApps.size() <= 0 ) {
			return ret;
		}
		ArrayList<FileItem> appFileItems = getApps();
		appFileItems.clear();

		for ( PackageInfo info : installApps ) {
			ApplicationInfo applicationInfo = info.applicationInfo;
			int flags = applicationInfo.flags;
			// Updated system apps also count as system apps.
			boolean isSystemApp = ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
					(((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
			// With showSystem true only system apps pass. With false only non-system apps pass.
			if ( showSystem != isSystemApp ) {
				continue;
			}
			// An empty label falls back to the package name.
			String name = applicationInfo.loadLabel(pm).toString();
			if ( TextUtils.isEmpty(name) ) {
				name = info.packageName;
			}
			// The APK path. The app is skipped if that file does not exist on disk.
			String path = applicationInfo.publicSourceDir;
			File file = new File(path);
			if ( !file.exists() ) {
				continue;
			}
			path = file.getAbsolutePath();
			if ( !FileUtils.isSupportedFile(path) || !FileUtils.isVisibleFile(path) ) {
				continue;
			}
			FileItem item = FileUtils.createFileItemFromPath(path);
			if ( item != null ) {
				// Replaces the file-based name with the app label and records the uid with the
				// item.
				item.name = name;
				item.uid = applicationInfo.uid;
				appFileItems.add(item);
				++ret;
			}
		}
		return ret;
	}

	public Fragment getMediaFragment() {
		if ( mediaFragment == null ) {
			mediaFragment = new SendingProgressFragment();
		}
		return mediaFragment;
	}

	/**
	 * Returns false for any category without a flag.
	 */
	public boolean isSelected(DataScanner.DataCategory t) {
		boolean res = false;
		switch ( t ) {
		case Contact:
			res = contactSelected;
			break;
		case Apk:
			res = apkSelected;
			break;
		case Picture:
			res = pictureSelected;
			break;
		case Video:
			res = videoSelected;
			break;
		case Music:
			res = musicSelected;
			break;
		case Sms:
			res = smsSelected;
			break;
		case Bookmark:
			res = bookmarkSelected;
			break;
		case CallLog:
			res = callLogSelected;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Before closing the activity, asks the current fragment to clean up if it implements
	 * ExitListener.
	 */
	static public class QuitDialog extends ConfirmDialogFragment {
		/**
		 * Null when the dialog was never given an activity, for example after recreation.
		 * onConfirmed then takes it from getActivity().
		 */
		private FileExplorerTabActivity activity;
		@Override
		public void onConfirmed() {
			if(activity == null) {
				activity = (FileExplorerTabActivity) getActivity();
			}
			// Dismisses first, then lets the current fragment clean up through ExitListener, and
			// only then finishes the activity.
			dismiss();
			Fragment fragment = activity.currentFragment;
			if(fragment instanceof ExitListener) {
				((ExitListener)fragment).onExit();
			}
			if(activity != null)
			activity.finish();
		}

		@Override
		public void onCancelled() {

		}

		public void setActivity(FileExplorerTabActivity activity) {
			this.activity = activity;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// A BackPressHandler that returns false gets the default back behaviour. Any other
		// fragment gets the quit dialog instead.
		boolean handled = false;
		Fragment fragment = currentFragment;
		if(fragment instanceof BackPressHandler){
			handled = ((BackPressHandler)fragment).handleBackPressed();
			if(!handled) {
				super.onBackPressed();
			}
		} else {
			showQuitDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and keyboard light on while it is held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

		ActionBar ab = getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.common_view_title_bar);
		// A value of 0 under this mask clears the home and title options, so only the custom title
		// bar shows.
		ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.exchange_send_title);
		returnButton = (Button) findViewById(R.id.return_view);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the on-screen return button through the same path as the hardware back
				// key.
				onBackPressed();
			}
		});

		helper = new FileIconHelper(AppGlobals.appContext);

		Bundle b = this.getIntent().getExtras();
		if ( b != null ) {
			tab = b.getInt("tab", FileUtils.DEFAULT_TAB);
			category = b.getInt("category", 0);
		}
		// Must run before any Video loadMedia call, which reads this list.
		videoNames = getVideoNames();
		if (savedInstanceState == null) {
			addBrowserFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnects the DataSender when the activity is destroyed.
		DataSender.getInstance(getContentResolver()).disconnect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	public void onIdle() {
	}

	/**
	 * A null fragment fails the assertion. The transaction is added to the back stack so that back
	 * returns to the previous screen, and a failed commit is logged instead of thrown.
	 */
	public void replaceFragment(Fragment fragment) {
		Assert.assertNotNull(fragment);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction t = manager.beginTransaction();
		t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		t.replace(R.id.fragment_container, fragment);

		t.addToBackStack(null);
		try{
			t.commit();
		} catch (Exception e) {
			e.printStackTrace();
			AppGlobals.writeLog("FileExplorerTabActivity  replaceFragment Exception " + e.getMessage());
		}
		currentFragment = fragment;
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	public void setActionBarVisible(boolean visible) {
		ActionBar ab = getActionBar();
		if ( !visible )
			ab.hide();
		else
			ab.show();
	}

	public void setActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
	}

	/**
	 * The count is stored only for Contact, Sms, Bookmark and CallLog. For the other categories it
	 * is ignored.
	 */
	public void setSelection(DataScanner.DataCategory t, boolean selection, int count) {
		switch ( t ){
		case Contact:
			this.contactSelected = selection;
			contactCount = count;
			break;
		case Apk:
			this.apkSelected = selection;
			break;
		case Music:
			this.musicSelected = selection;
			break;
		case Picture:
			this.pictureSelected = selection;
			break;
		case Video:
			this.videoSelected = selection;
			break;
		case Sms:
			this.smsSelected = selection;
			smsCount = count;
			break;
		case Bookmark:
			this.bookmarkSelected = selection;
			bookmarkCount = count;
			break;
		case CallLog:
			this.callLogSelected = selection;
			callLogCount = count;
			break;
		default:
			break;
		}
	}
}
