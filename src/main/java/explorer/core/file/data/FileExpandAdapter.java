/*
 * Feeds an expandable list of media files grouped by folder. The folders list gives the groups in
 * display order, and the map holds each folder's files under the folder's path; a folder with no
 * entry in the map shows as an empty group. Child rows are built by FileListAdapter.bindRow, so
 * picking a file works as it does in the flat list. Group rows are plain headers with no checkbox.
 */
package explorer.core.file.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calrorex.fileexplorer.widget.FileViewController;
import com.galvador.syncdroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Media files grouped by folder: a folder row with its file count, then its file rows as in
 * FileListAdapter.
 */
public class FileExpandAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final FileViewController controller;
    private final FileIconHelper iconHelper;
    private List<FileFolder> folders;
    /**
     * Keyed by FileFolder.getPath(); a key must equal that path exactly for the folder's files to
     * be found.
     */
    private HashMap<String, ArrayList<FileItem>> folderFiles;

    /** mode is how the screen shows the category; this adapter always groups by folder. */
    public FileExpandAdapter(Context context, FileViewController controller, FileIconHelper iconHelper,
                             List<FileFolder> folders, HashMap<String, ArrayList<FileItem>> folderFiles,
                             DataScanner.DisplayMode mode) {
        this.context = context;
        this.controller = controller;
        this.iconHelper = iconHelper;
        setData(folders, folderFiles, mode);
    }

    public void setData(List<FileFolder> folders, HashMap<String, ArrayList<FileItem>> folderFiles,
                        DataScanner.DisplayMode mode) {
        // Null input becomes an empty collection, so the count and lookup methods never meet null;
        // mode is not kept.
        this.folders = folders != null ? folders : new ArrayList<FileFolder>();
        this.folderFiles = folderFiles != null ? folderFiles : new HashMap<String, ArrayList<FileItem>>();
        notifyDataSetChanged();
    }

    /** Every file of every folder. */
    public Collection<FileItem> getAllItems() {
        ArrayList<FileItem> all = new ArrayList<FileItem>();
        // Files come out in folder order; map entries whose path matches no folder in the list are
        // left out.
        for (FileFolder folder : folders) {
            List<FileItem> files = folderFiles.get(folder.getPath());
            if (files != null) {
                all.addAll(files);
            }
        }
        return all;
    }

    private List<FileItem> filesOf(int groupPosition) {
        List<FileItem> files = folderFiles.get(folders.get(groupPosition).getPath());
        // A new empty list stands in for a folder without files, so callers can take size() or
        // iterate without a null check.
        return files != null ? files : new ArrayList<FileItem>();
    }

    @Override
    public int getGroupCount() {
        return folders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filesOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return folders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return filesOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Group and child ids are plain positions, so they change whenever the data changes; that is
     * why stable ids are reported as false.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View row = LayoutInflater.from(context).inflate(R.layout.file_browser_item, parent, false);
        FileFolder folder = folders.get(groupPosition);
        ((TextView) row.findViewById(R.id.file_name)).setText(new File(folder.getPath()).getName() + " (" + folder.getCount() + ")");
        // The checkbox is hidden because a folder cannot be picked as a whole.
        row.findViewById(R.id.file_checkbox).setVisibility(View.GONE);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Child rows keep the checkbox listener that bindRow sets, which flips item.selected
        // through the controller without refreshing the list.
        return FileListAdapter.bindRow(context, convertView, parent, R.layout.file_browser_item,
                filesOf(groupPosition).get(childPosition), controller, iconHelper);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
