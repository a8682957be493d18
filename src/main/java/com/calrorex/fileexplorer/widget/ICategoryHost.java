package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;

import explorer.core.file.data.DataScanner.DataCategory;
import explorer.core.file.data.FileIconHelper;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileSortHelper;

/**
 * The screen a FileViewController works for: its list, its category and its views.
 */
public interface ICategoryHost {
    void postToUi(Runnable runnable);

    Context getContext();

    boolean isSearching();

    /** The chosen items of the category by path, or null when the screen keeps none. */
    HashMap<String, FileItem> getItemsByPath();

    DataCategory getCategory();

    boolean onOperationClicked(int id);

    Collection<FileItem> getSelectedItems();

    View findViewOf(int viewId);

    boolean isOperationId(int id);

    FileItem getItem(int position);

    String getTitleFor(String displayPath);

    void onItemChanged(FileItem item);

    /** Whether the item is among the chosen ones. */
    boolean isItemInCategory(FileItem item);

    FileIconHelper getCache();

    int getItemCount();

    /** Fills the list of the screen again. */
    boolean loadCategory(String path, FileSortHelper sortHelper);

    String getPathPrefix(String path);

    void onItemRemoved(FileItem item);

    /** Redraws the list; may be called from any thread. */
    void notifyDataChanged();

    void sortFiles(FileSortHelper sortHelper);

    boolean onNavigateHome(String homePath);

    /** Flips the pick of the row at position, as a tap on its checkbox does. */
    void toggleItemSelection(View v, int position);
}
