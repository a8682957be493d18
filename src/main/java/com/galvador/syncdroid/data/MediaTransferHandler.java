package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.file.FileDeleter;

import java.io.File;

/**
 * Abstract base class for media handlers: resolves save paths, builds
 * unique file names, triggers media scans and deletes files.
 */
public abstract class MediaTransferHandler extends FileTransferHandler {

    public MediaTransferHandler(ContentResolver cr, TcpSession session) {
        super(cr, session);

    }

    /**
     * Deletes the file, then runs processFile on its path.
     * @param szPath the path to delete
     * @return true if the file was deleted
     */
    public final boolean deleteAndProcess(String szPath) {

        boolean bRet = FileDeleter.deleteFile(szPath);
        processFile(szPath);

        return bRet;
    }

public   static void scanMediaFile(String filePath) {

    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    File file = new File(filePath);
    Uri contentUri = Uri.fromFile(file);
    mediaScanIntent.setData(contentUri);

    if(AppGlobals.appContext != null)
        AppGlobals.appContext.sendBroadcast(mediaScanIntent);

}

    public abstract boolean processFile(String szPath);

    /**
     * Returns the default save directory path.
     * Used as fallback when the suggested path is not usable.
     */
    protected abstract String getDefaultSavePath();

    /**
     * Resolves the save folder for an incoming file transfer: the parent
     * folder of suggestedPath when it can be used, else getDefaultSavePath().
     *
     * @param header Protocol header
     * @param suggestedPath The file path suggested for saving
     * @return The resolved save folder
     */
    public final String resolveSavePath(SDProtocol.SDMHeader header,
            String suggestedPath) {
        File targetFile = new File(suggestedPath);
        String parentStr = targetFile.getParent() + "/";
        File parentDir = new File(parentStr);
        boolean folderExist = parentDir.exists();
        boolean insideStorage = AppGlobals.isInsideStorage(suggestedPath);
        if (targetFile.getParent() == null || !insideStorage) {
            folderExist = false;
        }

        String errlog = "original save path: " + parentDir.getAbsolutePath();
        if (header.getNParam3() == 2 && targetFile.getParent() != null && insideStorage
                && AppGlobals.makeDirs(parentDir.getAbsolutePath())) {
                return parentDir.getAbsolutePath();
        }

            if (folderExist && AppGlobals.isDocumentTreeUsable(true)) {
                return targetFile.getParent();
            }

        return getDefaultSavePath();
    }

    /**
     * Generates a unique filename by appending _1, _2, etc. if file exists.
     *
     * @param fullPath Original file path (may not include extension necessarily)
     * @return Unique file path that doesn't exist
     */
    public final String uniqueFileName(String fullPath) {
        File f = new File(fullPath);
        String fileName = f.getName();
        String filePath = fullPath.substring(0, fullPath.length() - fileName.length());

        int i = fileName.lastIndexOf(".");
        String suffix = "";

        if (i >= 0) {
            suffix = fileName.substring(i, fileName.length());
            fileName = fileName.substring(0, i);
        }

        i = 1;
        while (f.exists()) {
            StringBuffer newName = new StringBuffer(filePath + fileName + "_" + i + suffix);
            i++;
            f = new File(newName.toString());
        }

        return f.getPath();
    }

}
