/*
 * Shows a home page of storage category tiles with item counts, and when a tile is picked, that
 * category's contents either as a flat list of app entries or as folders in an expandable list. A
 * tile click sets the category on the DataScanner and asks the FileViewController, which receives
 * this fragment as its ICategoryHost, to refresh; loadCategory then fetches data from the activity
 * on a background task and switches the page when it is done. Media mount, unmount and scan
 * broadcasts are debounced by a Timer and routed through a Handler to onMediaStateChanged, which
 * rescans counts or shows the no-storage page while remembering the page to return to. The fields
 * fileInfos, allApkSelected and selectAllApkCheckBox are static, so they outlive a single view and
 * are shared across instances.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.syncdroid.R;

import explorer.core.file.data.FileFolder;
import explorer.core.file.data.DataScanner;
import explorer.core.file.data.DataScanner.CategoryStats;
import explorer.core.file.data.DataScanner.DataCategory;
import explorer.core.file.data.DataScanner.DisplayMode;
import explorer.core.file.data.FileExpandAdapter;
import explorer.core.file.data.FileIconHelper;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileListAdapter;
import explorer.core.file.data.FileSortHelper;
import explorer.core.file.util.FileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the host that FileViewController calls back into for item lookup, loading, sorting and
 * selection, and as the activity's back-press handler.
 */
public class CategoryFragment extends Fragment implements ICategoryHost,
		FileExplorerTabActivity.BackPressHandler {
	public static final String TAG = CategoryFragment.class.getSimpleName();

	/**
	 * Invalid means no page has been shown yet; because switchPage returns early when the page is
	 * unchanged, starting at Invalid makes the first real switch apply.
	 */
	public static enum PageState {
		Home, Category, NoSD, Invalid
	}

	/**
	 * Static, and rebound to the newly inflated checkbox in each onCreateView.
	 */
	public static ImageView selectAllApkCheckBox;
	/**
	 * Static and overwritten by loadCategory for each category; the selection, count and sort
	 * methods all branch on it.
	 */
	private static DisplayMode displayMode = DisplayMode.SHOW_AS_EXPAND_LIST;
	enum AppFilterType {
		SHOW_INSTALLED_APP, SHOW_LOCAL_APK
	};
	private static final AppFilterType appType = AppFilterType.SHOW_INSTALLED_APP;

	/**
	 * Maps each tile's view id to its category for categoryClickListener; a click from a view id
	 * not in the map does nothing.
	 */
	private static HashMap<Integer, DataCategory> categoryByViewId = new HashMap<Integer, DataCategory>();
	static {
		categoryByViewId.put(R.id.category_music, DataCategory.Music);
		categoryByViewId.put(R.id.category_video, DataCategory.Video);
		categoryByViewId.put(R.id.category_picture, DataCategory.Picture);
		categoryByViewId.put(R.id.category_theme, DataCategory.Theme);
		categoryByViewId.put(R.id.category_document, DataCategory.Doc);
		categoryByViewId.put(R.id.category_zip, DataCategory.Zip);
		categoryByViewId.put(R.id.category_apk, DataCategory.Apk);
		categoryByViewId.put(R.id.category_favorite, DataCategory.Favorite);
	}

	/**
	 * Replaced with the activity's app list in onCreateView and again in loadCategory's background
	 * task.
	 */
	public static ArrayList<FileItem> fileInfos = new ArrayList<FileItem>();
	/**
	 * Static so that the select-all state outlives the view; onCreateView restores the pushed
	 * checkbox image from it.
	 */
	static boolean allApkSelected = false;
	/**
	 * The pending debounce timer, or null once it has fired.
	 */
	private Timer refreshTimer;

	private PageState currentPage = PageState.Invalid;

	/**
	 * The page to restore when storage is mounted again; Invalid means there is none.
	 */
	private PageState pendingPage = PageState.Invalid;

	// Helpers
	private FileExplorerTabActivity activity;
	private DataScanner categoryManager;
	private FileViewController fileOperator;
	private FileIconHelper imageCache;
	private TabHelper tabHelper;

	/**
	 * Maps each category to its position in DataScanner.CATEGORY_ORDER, filled in by
	 * initCategoryMap.
	 */
	private HashMap<DataCategory, Integer> categoryIndex = new HashMap<DataCategory, Integer>();

	/**
	 * Set through setSelectedCategory before the view is built; onCreateView applies it and uses
	 * it to decide whether the select-all-APK row shows.
	 */
	private DataCategory selectedCategory = DataCategory.All;

	private HashSet<String> pathSet = new HashSet<String>();

	/**
	 * Folder groups and their files for expandable mode, replaced by loadCategory's background
	 * task and then pushed into expandAdapter.
	 */
	private List<FileFolder> categoryGroups = new ArrayList<FileFolder>();
	private HashMap<String, ArrayList<FileItem>> groupedItems = new HashMap<String, ArrayList<FileItem>>();

	private FileListAdapter fileListAdapter;
	private FileExpandAdapter expandAdapter;
	/**
	 * Returned by getItemCount when the display mode is not the flat list.
	 */
	int itemCount = 0;

	// Views
	private View rootView;
	private ExpandableListView expandList;
	/**
	 * Scratch list rebuilt from fileInfos on each select-all click.
	 */
	ArrayList<Boolean> selectStates = new ArrayList<Boolean>();
	/**
	 * When true, the next switch to Home calls activity.onIdle and clears the flag.
	 */
	private boolean needsRefresh = false;

	/**
	 * Undoes the registration made by registerMediaReceiver in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(activity != null){
			activity.unregisterReceiver(mediaReceiver);
		}
		
	}

	/**
	 * An empty list is a no-op; otherwise the files go to the tab helper and the action bar jumps
	 * to the file tab, where the copy continues.
	 */
	private void copyFiles(ArrayList<FileItem> files) {
		int count = files.size();
		if (count == 0)
			return;
		tabHelper.startCopy(files);
		activity.getActionBar().setSelectedNavigationItem(FileUtils.FILE_TAB);
	}

	/**
	 * Returns 0 for a category with no count view, such as All, and updateCategoryCount treats 0
	 * as "skip".
	 */
	private static int categoryCountViewId(DataCategory category) {
		switch (category) {
		case Music:
			return R.id.category_music_count;
		case Video:
			return R.id.category_video_count;
		case Picture:
			return R.id.category_picture_count;
		case Theme:
			return R.id.category_theme_count;
		case Doc:
			return R.id.category_document_count;
		case Zip:
			return R.id.category_zip_count;
		case Apk:
			return R.id.category_apk_count;
		case Favorite:
			return R.id.category_favorite_count;
		}

		return 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is built only while a category listing is showing.
		if (currentPage != PageState.Category)
			return;
		fileOperator.createOptionsMenu(menu);
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// No menu preparation on the home page or for Favorite.
		if (isHomePage()
				|| categoryManager.getCategory() == DataCategory.Favorite)
			return;
		fileOperator.prepareOptionsMenu(menu);
	}

	/**
	 * A new category updates the scanner, sets the title to the current path plus the category's
	 * title string, and refreshes; clicking the already active category only reshows the Category
	 * page with the data already loaded.
	 */
	private void onCategoryClicked(DataCategory category) {
		if (categoryManager.getCategory() != category) {
			categoryManager.setCategory(category);
			fileOperator.setPathTitle(fileOperator.getCurrentPath()
					+ getString(categoryManager.getTitleResId()));
			fileOperator.refreshFileList();
		} else {
			switchPage(PageState.Category);
		}
	}

	private void refreshList() {
		fileOperator.refreshFileList();
	}

	View.OnClickListener categoryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			DataCategory c = categoryByViewId.get(v.getId());
			if (c != null) {
				onCategoryClicked(c);
				// Favorite does not enable the options menu, matching onPrepareOptionsMenu, which
				// skips Favorite.
				if (c != DataCategory.Favorite)
					setHasOptionsMenu(true);
			}
		}
	};

	/**
	 * The Handler binds to the thread that creates the fragment, so the message posted from the
	 * Timer thread is handled there; 100 is the code scheduleRefresh sends.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				onMediaStateChanged();
			}
			super.handleMessage(msg);
		}
	};

	private MediaScanReceiver mediaReceiver;

	private void registerMediaReceiver() {
		mediaReceiver = new MediaScanReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry file: URI data, and an IntentFilter with no data scheme matches
		// only intents without data, so this line is needed for the three actions to arrive.
		intentFilter.addDataScheme("file");
		activity.registerReceiver(mediaReceiver, intentFilter);
	}

	private void updateCategoryCount(DataCategory category, long total) {
		int viewId = categoryCountViewId(category);
		if (viewId == 0)
			return;
		// For example, a total of 12 is shown as "(12)".
		setTextOfView(viewId, "(" + total + ")");
	}

	private void setTextOfView(int viewId, String text) {
		((TextView) rootView.findViewById(viewId)).setText(text);
	}

	/**
	 * Creates the DataScanner, so it must run before anything reads categoryManager, such as
	 * setCategory in onCreateView.
	 */
	private void initCategoryMap() {
		categoryManager = new DataScanner(activity);
		for (int i = 0; i < DataScanner.CATEGORY_ORDER.length; i++) {
			DataCategory c = DataScanner.CATEGORY_ORDER[i];
			categoryIndex.put(c, i);
		}
	}

	private void bindCategoryClicks() {
		bindClick(R.id.category_music);
		bindClick(R.id.category_video);
		bindClick(R.id.category_picture);
		bindClick(R.id.category_theme);
		bindClick(R.id.category_document);
		bindClick(R.id.category_zip);
		bindClick(R.id.category_apk);
		bindClick(R.id.category_favorite);
	}

	private void bindClick(int viewId) {
		rootView.findViewById(viewId).setOnClickListener(categoryClickListener);
	}

	private class MediaScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String log = "received broadcast: " + action.toString();
			// All three actions go to scheduleRefresh, so a burst of broadcasts collapses into one
			// refresh.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
					|| action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				scheduleRefresh();
			}
		}
	}

	public boolean isHomePage() {
		return currentPage == PageState.Home;
	}

	private void setEmptyViewVisible(boolean visible) {
		// Looked up in the activity rather than in rootView; a missing view is tolerated.
		View emptyView = activity.findViewById(R.id.empty_view);
		if (emptyView != null) {
			emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hides the pages and shows the progress spinner without changing currentPage.
	 */
	private void showLoading() {
		setViewVisible(R.id.file_path_list, false);
		setViewVisible(R.id.navigation_bar, false);
		setViewVisible(R.id.category_page, false);
		setViewVisible(R.id.operation_bar, false);
		setViewVisible(R.id.sd_not_available_page, false);
		setViewVisible(R.id.loading_progress, true);
	}

	/**
	 * Hides every page view and then shows only the one for the new page; in Category it picks the
	 * flat or the expandable list from displayMode and shows the empty view when that list has no
	 * data. The spinner is hidden only when the page actually changes.
	 */
	private void switchPage(PageState page) {
		if (currentPage == page)
			return;
		currentPage = page;
		setViewVisible(R.id.file_path_list, false);
		setViewVisible(R.id.file_expand_list, false);
		setViewVisible(R.id.navigation_bar, false);
		setViewVisible(R.id.category_page, false);
		setViewVisible(R.id.operation_bar, false);
		setViewVisible(R.id.sd_not_available_page, false);
		setEmptyViewVisible(false);
		switch (page) {
		case Home:
			setViewVisible(R.id.category_page, true);
			if (needsRefresh) {
				activity.onIdle();
				needsRefresh = false;
			}
			break;
		case Category:
			setViewVisible(R.id.navigation_bar, false);
			if (displayMode == DisplayMode.SHOW_AS_LIST) {
				setViewVisible(R.id.file_path_list, true);
				setEmptyViewVisible(fileListAdapter.getCount() == 0);
			} else {
				setViewVisible(R.id.file_expand_list, true);
				setEmptyViewVisible(categoryGroups.size() == 0);
			}
			break;
		case NoSD:
			setViewVisible(R.id.sd_not_available_page, true);
			break;
		default:
			break;
		}
		setViewVisible(R.id.loading_progress, false);
	}

	private void setViewVisible(int viewId, boolean visible) {
		View view = rootView.findViewById(viewId);
		// Missing view ids are ignored, so layouts without some of these views still work.
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same flow as copyFiles, but the tab helper starts a move.
	 */
	private void moveFiles(ArrayList<FileItem> files) {
		int count = files.size();
		if (count == 0)
			return;
		tabHelper.startMove(files);
		activity.getActionBar().setSelectedNavigationItem(FileUtils.FILE_TAB);
	}

	/**
	 * Mounted storage restores pendingPage if one is set, or else goes Home from Invalid or NoSD,
	 * then rescans counts and refreshes; unmounted storage saves the current page and shows NoSD.
	 * For example, on Category an unmount sets pendingPage to Category, and the next mount
	 * switches back to Category and resets pendingPage to Invalid.
	 */
	private void onMediaStateChanged() {
		if (FileUtils.isStorageMounted()) {
			if (this.pendingPage != PageState.Invalid) {
				this.switchPage(pendingPage);
				this.pendingPage = PageState.Invalid;
			} else if (this.currentPage == PageState.Invalid
					|| this.currentPage == PageState.NoSD) {
				this.switchPage(PageState.Home);
			}
			reloadCategoryCounts();
			fileOperator.refreshFileList();
		} else {
			this.pendingPage = this.currentPage;
			this.switchPage(PageState.NoSD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup order matters: views and adapters first, then initCategoryMap before setCategory
		// because setCategory reads categoryManager, then onMediaStateChanged picks the first
		// page, and only then is the receiver registered.
		rootView = inflater.inflate(R.layout.file_explorer_category, container,
				false);
		selectAllApkCheckBox = (ImageView) rootView
				.findViewById(R.id.apk_checkbox);

		activity = (FileExplorerTabActivity) getActivity();
		tabHelper = (TabHelper) activity.getAppFragment();
		currentPage = PageState.Invalid;
		fileOperator = new FileViewController(this);
		fileOperator.setViewMode(FileViewController.ViewMode.View);
		fileOperator.setRootPath("/");

		imageCache = new FileIconHelper(activity);
		fileInfos = activity.getApps();
		fileListAdapter = new FileListAdapter(activity, R.layout.file_browser_item, fileInfos,
				fileOperator, imageCache);

		ListView fileListView = (ListView) rootView
				.findViewById(R.id.file_path_list);
		fileListView.setAdapter(fileListAdapter);

		expandAdapter = new FileExpandAdapter(activity, fileOperator, imageCache,
				categoryGroups, groupedItems, displayMode);
		expandList = (ExpandableListView) rootView
				.findViewById(R.id.file_expand_list);
		expandList.setAdapter(expandAdapter);

		bindCategoryClicks();
		initCategoryMap();
		
		setCategory(selectedCategory);

		onMediaStateChanged();

		registerMediaReceiver();

		if (allApkSelected)
			selectAllApkCheckBox
					.setImageResource(R.drawable.checkbox_push);
		setupSelectAllApk();
		return rootView;
	}

	/**
	 * Each call cancels the pending timer, so the refresh runs 1000 ms after the last call; three
	 * broadcasts 200 ms apart give one message, one second after the third. It is synchronized
	 * because the timer thread also writes refreshTimer.
	 */
	public synchronized void scheduleRefresh() {
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshTimer = null;
				Message msg = new Message();
				msg.what = 100;
				// Hands the work from the Timer thread to the handler's thread, since
				// onMediaStateChanged touches views.
				refreshHandler.sendMessage(msg);
			}
		}, 1000L);
	}

	/**
	 * Clears the FileUtils cache before rescanning, then writes the count for each category in
	 * CATEGORY_ORDER; it expects the stats map to hold an entry for each one.
	 */
	public void reloadCategoryCounts() {
		FileUtils.resetCache();
		categoryManager.scan();
		for (DataCategory c : DataScanner.CATEGORY_ORDER) {
			CategoryStats stats = categoryManager.getCategoryStats().get(c);
			updateCategoryCount(c, stats.count);
		}
	}

	/**
	 * Same update as onCategoryClicked but with no refresh or page switch, used to preset the
	 * category during view setup.
	 */
	public void setCategory(DataCategory category) {
		if (categoryManager.getCategory() != category) {
			categoryManager.setCategory(category);
			fileOperator.setPathTitle(fileOperator.getCurrentPath()
					+ getString(categoryManager.getTitleResId()));
		}
	}

	public void setSelectedCategory(DataCategory category) {
		this.selectedCategory = category;
	}

	@Override
	public boolean handleBackPressed() {
		// Returning false on Home or NoSD lets the activity handle back itself; otherwise the
		// controller decides.
		if (isHomePage() || currentPage == PageState.NoSD)
			return false;

		if (fileOperator != null)
			return fileOperator.onBackPressed();

		return false;
	}

	@Override
	public void postToUi(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public boolean isSearching() {
		return false;
	}

	@Override
	public HashMap<String, FileItem> getItemsByPath() {
		DataCategory category = getCategory();
		return activity.getByPathMap(category);
	}

	@Override
	public DataCategory getCategory() {
		return categoryManager.getCategory();
	}

	@Override
	public boolean onOperationClicked(int id) {
		// prepareOperation always runs first; cancel (3) returns early without finishOperation,
		// copy and move ids end with finishOperation, and an unknown id returns false without
		// finishing.
		fileOperator.prepareOperation();
		switch (id) {
		case 3:
			// cancel
			setHasOptionsMenu(false);
			switchPage(PageState.Home);
			return true;
		case 104:
			// copy from menu
			copyFiles(fileOperator.getSelectedFiles());
			break;
		case 106:
			// move from menu
			moveFiles(fileOperator.getSelectedFiles());
			break;
		case R.id.button_operation_copy:
			copyFiles(fileOperator.getSelectedFiles());
			break;
		case R.id.button_operation_move:
			moveFiles(fileOperator.getSelectedFiles());
			break;
		default:
			return false;
		}
		fileOperator.finishOperation();
		return true;
	}

	@Override
	public Collection<FileItem> getSelectedItems() {
		// Returns every loaded item for the current mode, not only the selected ones.
		if (displayMode == DisplayMode.SHOW_AS_LIST) {
			return fileInfos;
		} else
			return expandAdapter.getAllItems();
	}

	@Override
	public View findViewOf(int viewId) {
		return rootView.findViewById(viewId);
	}

	@Override
	public boolean isOperationId(int id) {
		return id == 100 || id == 101
				|| id == 105 || id == 117;
	}

	@Override
	public FileItem getItem(int position) {
		// Valid positions run from 0 to size - 1; with 3 items, position 3 or -1 gives null.
		if (position < 0 || position > fileInfos.size() - 1)
			return null;
		return fileInfos.get(position);
	}

	@Override
	public String getTitleFor(String displayPath) {
		return getString(R.string.tab_category) + displayPath;
	}

	@Override
	public void onItemChanged(FileItem fileInfo) {
	}

	@Override
	public boolean isItemInCategory(FileItem fileInfo) {
		DataCategory category = getCategory();
		return activity.getByPathMap(category).containsKey(fileInfo.path);
	}

	@Override
	public FileIconHelper getCache() {
		return imageCache;
	}

	@Override
	public int getItemCount() {
		if (displayMode == DisplayMode.SHOW_AS_LIST)
			return fileListAdapter.getCount();
		else
			return itemCount;
	}

	@Override
	public boolean loadCategory(String path, final FileSortHelper sortHelper) {
		// displayMode is set from the category before returning, so later callbacks see the right
		// mode; Favorite and All return false without loading. Otherwise it returns true at once,
		// before the background load has finished.
		final DataCategory category = categoryManager.getCategory();
		displayMode = DataScanner.displayModeOf(category);
		if (category == DataCategory.Favorite || category == DataCategory.All)
			return false;
		showLoading();
		if (displayMode == DisplayMode.SHOW_AS_LIST) {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					// Runs off the UI thread; if the cached app list is empty it loads the
					// installed apps and re-reads the list only when the loader reports more than
					// zero.
					fileInfos = activity.getApps();
					if (fileInfos.isEmpty()) {
						if (activity.loadInstalledApps(false) > 0) {
							fileInfos = activity.getApps();
						}
					}
					// sortFiles in list mode sorts in place and posts the adapter update to the UI
					// thread through notifyDataChanged.
					sortFiles(sortHelper);
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					fileListAdapter.notifyDataSetChanged();
					switchPage(PageState.Category);
				}
			}.execute();
		} else {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					// Fetches the folder groups and the folder-to-files map for the category in
					// the background; onPostExecute hands both to expandAdapter.
					categoryGroups = activity.getFolders(category);
					groupedItems = activity.getFolderFilesMap(category);
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					setEmptyViewVisible(categoryGroups == null
							|| categoryGroups.size() == 0);
					expandAdapter.setData(categoryGroups, groupedItems,
							displayMode);
					// Opens every group so all folders' files show without extra taps.
					for (int i = 0; i < expandAdapter.getGroupCount(); i++) {
						expandList.expandGroup(i);
					}
					switchPage(PageState.Category);
				}
			}.execute();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers this fragment as the activity's current fragment whenever it starts.
		activity.currentFragment = this;
	}

	@Override
	public String getPathPrefix(String pathTo) {
		return "";
	}

	@Override
	public void onItemRemoved(FileItem item) {
		refreshList();
	}

	@Override
	public void notifyDataChanged() {
		// Posted to the UI thread because it is also called from a background task through
		// sortFiles.
		postToUi(new Runnable() {
			@Override
			public void run() {
				if (displayMode == DisplayMode.SHOW_AS_LIST) {
					fileListAdapter.notifyDataSetChanged();
					setEmptyViewVisible(fileListAdapter.getCount() == 0);
				} else {
					expandAdapter.notifyDataSetChanged();
					setEmptyViewVisible(expandAdapter.getGroupCount() == 0);
				}
			}
		});
	}

	@Override
	public void sortFiles(FileSortHelper sortHelper) {
		// List mode sorts fileInfos with the helper's comparator; expand mode re-fetches through
		// the controller instead.
		if (displayMode == DisplayMode.SHOW_AS_LIST) {
			Collections.sort(fileInfos, sortHelper.getComparator());
			notifyDataChanged();
		} else {
			refreshList();
		}
	}

	@Override
	public boolean onNavigateHome(String homePath) {
		switchPage(PageState.Home);
		return true;
	}

	@Override
	public void toggleItemSelection(View v, int position) {
		FileListAdapter adapter = fileListAdapter;
		// A new row view is built for this position only to read the FileItem stored in its
		// checkbox tag.
		View fileView = adapter.getView(position, null, null);
		ImageView fileCheckbox = (ImageView) fileView
				.findViewById(R.id.file_checkbox);
		FileItem item = (FileItem) fileCheckbox.getTag();
		// The item is flipped first, and if selectItem rejects it the flip is undone, leaving the
		// state unchanged.
		item.selected = !item.selected;
		ActionMode actionMode = ((FileExplorerTabActivity) getActivity())
				.getActionMode();
		// In selection mode an action mode is started and stored on the activity if none exists;
		// otherwise the existing one is invalidated so its menu reflects the change.
		if (fileOperator.isSelectionMode()) {
			if (actionMode == null) {
				actionMode = ((FileExplorerTabActivity) getActivity())
						.startActionMode(new FileActionMode.Callback(
								getActivity(), fileOperator));
				((FileExplorerTabActivity) getActivity())
						.setActionMode(actionMode);
			} else
				actionMode.invalidate();
		}

		if (fileOperator.selectItem(item, v)) {
			fileCheckbox
					.setImageResource(item.selected ? R.drawable.checkbox_push
							: R.drawable.checkbox_normal);
			fileCheckbox.setVisibility(item.selected ? View.VISIBLE
					: View.GONE);
		} else
			item.selected = !item.selected;

		// Updates the action mode title with the current number of selected files.
		if (fileOperator.isSelectionMode()) {
			FileUtils.updateActionModeTitle(actionMode, getActivity(),
					fileOperator.getSelectedFiles().size());
		}
	}

	private void setupSelectAllApk() {
		LinearLayout select_all_apk = (LinearLayout) rootView
				.findViewById(R.id.select_all_apk);
		// The select-all row appears only for the Apk category. A click selects only the
		// unselected items if any exist, or else toggles every item off; with selections [true,
		// false, true], index 1 is toggled, and a second click toggles all three to false.
		if (this.selectedCategory.equals(DataCategory.Apk)) {
			select_all_apk.setVisibility(View.VISIBLE);
			selectAllApkCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					allApkSelected = !allApkSelected;
					selectAllApkCheckBox
							.setImageResource(allApkSelected ? R.drawable.checkbox_push
									: R.drawable.checkbox_normal);
					selectStates.clear();
					for (FileItem fileInfo : fileInfos) {
						boolean selected = fileInfo.selected;
						selectStates.add(selected);
					}
					if (selectStates.contains(false)) {
						for (int i = 0; i < fileInfos.size(); i++) {
							FileItem file = fileInfos.get(i);
							if (!file.selected) {
								toggleItemSelection(v, i);
							}
						}
					} else {
						for (int i = 0; i < fileInfos.size(); i++) {
							toggleItemSelection(v, i);
						}
					}
				}
			});

		} else {
			select_all_apk.setVisibility(View.GONE);
		}

	}
}
