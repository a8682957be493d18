/*
 * Shows files that were received as a list, building it from the static path list receivedPaths:
 * each path that still exists as a normal file becomes a FileItem in the static fileItems list,
 * which the FileListAdapter displays directly. A FileViewController, given this fragment as its
 * host, opens files, tracks the selection and deletes files, and calls back into the host methods
 * here. Tapping a row in selection mode, or using the select-all checkbox, flips item flags and
 * shows the delete bar while anything is selected. Media mount, unmount and scan broadcasts
 * re-check storage and reload the list. The receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galvador.syncdroid.R;

import explorer.core.file.data.DataScanner;
import explorer.core.file.data.FileIconHelper;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileListAdapter;
import explorer.core.file.data.FileSortHelper;
import explorer.core.file.util.FileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class ReceivedExplorerFragment extends Fragment implements ICategoryHost {

    public static final String TAG = ReceivedExplorerFragment.class.getSimpleName();
    private CloneClientActivity activity;
    private DataScanner fileManager;
    private ListView fileListView;
    private FileViewController controller;
    private ArrayAdapter<FileItem> fileAdapter;
    private FileIconHelper iconHelper;
    private DataScanner.DataCategory currentMode = DataScanner.DataCategory.Apk;
    private View rootView;
    /**
     * Static, so every instance shares these two views; each onCreateView replaces them with the
     * newest layout's views.
     */
    public static LinearLayout selectAllLayout;
    public static ImageView selectAllCheckbox;
    /**
     * Snapshot of each item's selected flag, rebuilt on every select-all click before any flag is
     * toggled.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    private LinearLayout deleteBar;
    private Button deleteConfirmButton, deleteCancelButton;
    /**
     * Static, so the list outlives fragment recreation; setReceivedPaths swaps the reference and
     * reloadFileList reads whatever list it holds at the time.
     */
    public static ArrayList<String> receivedPaths = new ArrayList<String>();
    /**
     * The adapter is built over this same list, so clearing, adding or sorting it changes what the
     * list view shows once notifyDataChanged runs.
     */
    public static ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handle something about media change.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // updateViewVisibility touches views and may reload the list, so it is run through
                // postToUi.
                postToUi(new Runnable() {
                    public void run() {
                        updateViewVisibility();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a CloneClientActivity or this cast throws; later methods use
        // this field, so onCreate must run before them.
        activity = (CloneClientActivity) getActivity();
        String mainTitle = getResourceString(R.string.received_explorer_title);
        activity.setTitleText(mainTitle);
        activity.setReturnVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.file_received_explorer_list, container, false);

        fileManager = new DataScanner(activity);
        controller = new FileViewController(this);
        controller.setViewMode(FileViewController.ViewMode.View);

        deleteBar = (LinearLayout)rootView.findViewById(R.id.delete_operation_bar);
        selectAllLayout = (LinearLayout)rootView.findViewById(R.id.select_all_recevied_files);
        // Decided from the raw path count at view creation, before paths are filtered for
        // existence.
        if(receivedPaths.size() > 0){
            selectAllLayout.setVisibility(View.VISIBLE);
        }else{
            selectAllLayout.setVisibility(View.GONE);
        }
        selectAllCheckbox = (ImageView)rootView.findViewById(R.id.select_all_recevied_files_checkbox);
        deleteConfirmButton = (Button)rootView.findViewById(R.id.button_delete_confirm);
        deleteConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete selected items
                controller.deleteSelectedFiles();
                deleteBar.setVisibility(View.GONE);
            }
        });

        deleteCancelButton = (Button)rootView.findViewById(R.id.button_delete_cancel);
        deleteCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.clearSelection();
                deleteBar.setVisibility(View.GONE);
            }
        });

        fileListView = (ListView) rootView.findViewById(R.id.file_path_list);
        iconHelper = new FileIconHelper(activity);
        fileAdapter = new FileListAdapter(activity, rootView, R.layout.file_browser_item, fileItems, controller, iconHelper);
        fileListView.setAdapter(fileAdapter);

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = getItem(position);
                if (item == null) {
                    Log.e(TAG, "file does not exist on position:" + position);
                    return;
                }

                // In selection mode the tapped row's icon and flag are flipped here, and the item
                // is added to or removed from the controller's selected list directly, without
                // going through selectItem.
                if(controller.isSelectionMode()){
                    boolean checked = item.selected ;
                    ImageView fileCheckBox = (ImageView) view.findViewById(R.id.file_checkbox);
                    ArrayList<FileItem> items = controller.getSelectedFiles();
                    int id1;
                    if(checked){
                        items.remove(item);
                        id1 = R.drawable.checkbox_normal;
                    }else{
                        items.add(item);
                        id1 = R.drawable.checkbox_push;
                    }
                    fileCheckBox.setImageResource(id1);
                    item.selected = !checked;
                    if(deleteBar != null)
                        deleteBar.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
                }else{
                    // Directory taps only refresh the adapter; nothing is navigated into.
                    if (item.isDir)
                        notifyDataChanged();
                    else
                    controller.openFile(item);
                }
            }
        });
        //全选
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are copied first because toggling changes them mid-loop; the
                // all-selected test below reads this snapshot, not the live flags. Example: flags
                // [true,false,true] contain false, so only item 1 is toggled and the icon becomes
                // checkbox_push; flags [true,true,true] contain no false, so all three are toggled
                // off and the icon becomes checkbox_normal. With no items the loop never runs and
                // the icon is left unchanged.
                checkedStates.clear();
                for(int i=0;i<fileItems.size();i++){
                    FileItem fileItem=fileItems.get(i);
                    boolean hasChecked=fileItem.selected;
                    checkedStates.add(hasChecked);
                }
                for (int i = 0; i < fileItems.size(); i++) {
                    if (!checkedStates.contains(false)) {
                        selectAllCheckbox
                                .setImageResource(R.drawable.checkbox_normal);
                        toggleItemChecked(v,i);
                    } else {
                        FileItem fileItem = fileItems.get(i);
                        boolean hasChecked = fileItem.selected;
                        if(!hasChecked){
                            toggleItemChecked(v,i);
                            selectAllCheckbox
                                    .setImageResource(R.drawable.checkbox_push);
                        }
                    }
                }
            }
        });
        // register receiver of media mount/unmount.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI as their data, and an intent with data matches only a
        // filter that names its scheme, so without this line the receiver would get none of them.
        intentFilter.addDataScheme("file");
        activity.registerReceiver(mediaReceiver, intentFilter);

        // Fills the list for the first time and sets which page is visible.
        updateViewVisibility();
        setHasOptionsMenu(false);
        return rootView;
    }

    private void updateViewVisibility() {
        boolean mounted = FileUtils.isStorageMounted();
        rootView.findViewById(R.id.sd_not_available_page).setVisibility(mounted ? View.GONE : View.VISIBLE);
        fileListView.setVisibility(mounted ? View.VISIBLE : View.GONE);
        if (mounted) {
            // When storage is not mounted, fileItems keeps its previous contents, so the count
            // below may be stale.
            reloadFileList();
        }

        View emptyView = rootView.findViewById(R.id.empty_view);
        int count = fileItems.size();
        // The list shows only when storage is mounted and it has items, and the empty view shows
        // when there are no items.
        fileListView.setVisibility(mounted && count > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers exactly
        // once.
        activity.unregisterReceiver(mediaReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.currentFragment = this;
    }

    private void toggleItemChecked(View v, int position) {
        // Passing a null convertView makes the adapter build a fresh row for the position, whose
        // checkbox tag supplies the FileItem.
        View itemLayout = fileAdapter.getView(position, null, null);
        // change checkbox state and increase/decrease counter.
        ImageView fileCheckBox = (ImageView) itemLayout.findViewById(R.id.file_checkbox);
        FileItem item = (FileItem) fileCheckBox.getTag();
        // Flip the flag first and let the controller judge the new state. If selectItem
        // refuses, the flip is undone so the item and the controller's selection stay in step.
        item.selected = !item.selected;

        // selectItem decides whether the new state is accepted; only then is the icon and its
        // visibility updated.
        if (!controller.selectItem(item, v)) {
            item.selected = !item.selected;
        } else {
            fileCheckBox.setImageResource(item.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
            fileCheckBox.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        }
        // The delete bar follows the controller's selection count, whichever path changed it.
        int checkCount = controller.getSelectedFiles().size();
        if(deleteBar != null){
            if(checkCount > 0 ){
                deleteBar.setVisibility(View.VISIBLE);
            }else{
                deleteBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void toggleItemSelection(View v, int position) {
        toggleItemChecked(v, position);
    }

    @Override
    public void onItemChanged(FileItem item) {
        // Appends without checking for duplicates, and the next reloadFileList drops the item
        // unless its path is in receivedPaths.
        fileItems.add(item);
        notifyDataChanged();
    }

    @Override
    public Collection<FileItem> getSelectedItems() {
        return fileItems;
    }

    @Override
    public HashMap<String,FileItem> getItemsByPath() {
        return null;
    }

    @Override
    public boolean loadCategory(String filterExt,FileSortHelper sort) {
        // Both arguments are ignored; the list is always rebuilt from receivedPaths in path order.
        reloadFileList();
         return true;
    }

    @Override
    public boolean isItemInCategory(FileItem file) {
        // Membership here means being in the controller's current selection.
        return controller.getSelectedFiles().contains(file);
    }

    @Override
    public String getPathPrefix(String path) {
        return null;
    }

    @Override
    public boolean onNavigateHome(String path) {
        return false;
    }

    @Override
    public boolean isOperationId(int pos) {
        return false;
    }

    @Override
    public DataScanner.DataCategory getCategory() {
        // Apk unless setMode has changed it.
        return currentMode;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public String getTitleFor(String path) {
        return null;
    }

    public void reloadFileList() {
        // Paths that no longer exist, are not normal files, or yield no FileItem are skipped; a
        // path listed twice gives two items.
        fileItems.clear();
        for (String path : receivedPaths) {
            if (FileUtils.fileExists(path) && FileUtils.isNormalFile(path)) {
                FileItem fileItem = FileUtils.createFileItemFromPath(path);
                if (fileItem != null) {
                    fileItems.add(fileItem);
                }
            }
        }
        // Lets the controller react once the list has been rebuilt.
        controller.refreshFileList();
    }

    @Override
    public void notifyDataChanged() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Adapter notifications must happen on the UI thread, which is why this is posted
                // rather than called directly.
                fileAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void sortFiles(FileSortHelper sortHelper) {
        // Sorts the shared list in place, so the adapter shows the new order after the notify.
        Collections.sort(fileItems, sortHelper.getComparator());
        notifyDataChanged();
    }

    @Override
    public boolean isSearching() {
        return false;
    }

    @Override
    public FileItem getItem(int pos) {
        // Valid positions are 0 to size-1; with three items, position 3 or -1 gives null, and with
        // an empty list every position gives null.
        if (pos < 0 || pos > fileItems.size() - 1)
            return null;
        return fileItems.get(pos);
    }

    @Override
    public View findViewOf(int id) {
        return rootView.findViewById(id);
    }

    public void setMode(DataScanner.DataCategory mode) {
        currentMode = mode;
    }

    public void setReceivedPaths(ArrayList<String> paths){
        // Stores the caller's list itself, so later changes the caller makes to it are seen at the
        // next reload.
        receivedPaths = paths;
    }

    @Override
    public FileIconHelper getCache() {
        return iconHelper;
    }

    @Override
    public boolean onOperationClicked(int position) {
        // Always reports the click as handled, without doing anything.
        return true;
    }

    @Override
    public int getItemCount() {
        return fileItems.size();
    }

    String getResourceString(int id) {
        // Depends on the activity field set in onCreate.
        return activity.getString(id);
    }

    @Override
    public void onItemRemoved(FileItem f) {
    }


    @Override
    public void postToUi(Runnable task) {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise queues
        // it there.
        activity.runOnUiThread(task);
    }
}
