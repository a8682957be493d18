/*
 * Gives the file list's action bar mode a callback that sets the title once, from how many files
 * the FileViewController holds as picked; the mode adds no menu items or actions.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import explorer.core.file.util.FileUtils;

/**
 * The action bar mode shown while files are picked; its title counts the picked files.
 */
public class FileActionMode {

    public static class Callback implements ActionMode.Callback {
        private final Context context;
        private final FileViewController controller;

        public Callback(Context context, FileViewController controller) {
            this.context = context;
            this.controller = controller;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            FileUtils.updateActionModeTitle(mode, context, controller.getSelectedFiles().size());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu did not change, so nothing is redrawn here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // False leaves each menu click unhandled by this mode.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
