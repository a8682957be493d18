package com.calrorex.fileexplorer.widget;

import android.app.Fragment;

import java.util.ArrayList;

import explorer.core.file.data.FileItem;

/**
 * The "all files" tab. The sending screens never show it (their list leaves that row out), so it
 * has no view, and copying or moving to it does nothing.
 */
public class AppFragment extends Fragment implements TabHelper {

    @Override
    public void startCopy(ArrayList<FileItem> files) {
    }

    @Override
    public void startMove(ArrayList<FileItem> files) {
    }
}
