package com.calrorex.fileexplorer.widget;

import java.util.ArrayList;

import explorer.core.file.data.FileItem;

/**
 * The explorer tab that copies or moves the files picked on another tab.
 */
public interface TabHelper {
    void startCopy(ArrayList<FileItem> files);

    void startMove(ArrayList<FileItem> files);
}
