package com.calrorex.fileexplorer.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileSortHelper;

/**
 * Drives the file list of an explorer screen: loading it, picking files, and deleting or opening
 * them. Picked files are also kept in the screen's by-path map when it has one.
 */
public class FileViewController {

    public enum ViewMode {
        View
    }

    private final ICategoryHost host;
    private String currentPath = "/";
    private final ArrayList<FileItem> selectedFiles = new ArrayList<FileItem>();
    private final FileSortHelper sortHelper = new FileSortHelper();
    private boolean loading = false;

    public FileViewController(ICategoryHost host) {
        this.host = host;
    }

    /** View is the only mode, so there is nothing to keep. */
    public void setViewMode(ViewMode mode) {
    }

    public void setRootPath(String path) {
        currentPath = path;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** These screens show no path bar. */
    public void setPathTitle(String title) {
    }

    /** These screens have no options menu. */
    public void createOptionsMenu(Menu menu) {
    }

    public void prepareOptionsMenu(Menu menu) {
    }

    /**
     * Has the screen load its list again. A screen whose loading ends by asking for a refresh is
     * then only redrawn.
     */
    public void refreshFileList() {
        if (loading) {
            host.notifyDataChanged();
            return;
        }
        loading = true;
        try {
            host.loadCategory(currentPath, sortHelper);
        } finally {
            loading = false;
        }
    }

    /** The list has no folders to go back through, so Back is left to the screen. */
    public boolean onBackPressed() {
        return false;
    }

    /** Operations act on getSelectedFiles(), so there is nothing to set up. */
    public void prepareOperation() {
    }

    public void finishOperation() {
        clearSelection();
    }

    /** The picked files; callers may add to and remove from it. */
    public ArrayList<FileItem> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Whether a file of the screen is picked, counting one whose item.selected the caller has
     * just set and not yet passed to selectItem.
     */
    public boolean isSelectionMode() {
        for (FileItem item : host.getSelectedItems()) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    public boolean isItemSelected(FileItem item) {
        return host.isItemInCategory(item);
    }

    /**
     * Takes item.selected, which the caller has just set, into the picked files.
     */
    public boolean selectItem(FileItem item, View view) {
        HashMap<String, FileItem> byPath = host.getItemsByPath();
        if (item.selected) {
            if (!selectedFiles.contains(item)) {
                selectedFiles.add(item);
            }
            if (byPath != null) {
                byPath.put(item.path, item);
            }
        } else {
            selectedFiles.remove(item);
            if (byPath != null) {
                byPath.remove(item.path);
            }
        }
        return true;
    }

    /** A tap on the checkbox of the row at position: the screen flips its pick. */
    public void toggleItem(View view, int position) {
        host.toggleItemSelection(view, position);
    }

    public void clearSelection() {
        HashMap<String, FileItem> byPath = host.getItemsByPath();
        for (FileItem item : selectedFiles) {
            item.selected = false;
            if (byPath != null) {
                byPath.remove(item.path);
            }
        }
        selectedFiles.clear();
        host.notifyDataChanged();
    }

    /**
     * Deletes the picked files from storage and loads the list again, which makes fresh items and
     * redraws it.
     */
    public void deleteSelectedFiles() {
        for (FileItem item : selectedFiles) {
            new File(item.path).delete();
        }
        clearSelection();
        refreshFileList();
    }

    /** Opens the file in an app that shows its type. */
    public void openFile(FileItem item) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(item.path)), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            host.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
