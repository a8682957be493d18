/*
 * Roots the backup tree in a Dropbox folder under the app's external files directory; if that
 * directory is unavailable the root is empty, as in the base class.
 */
package com.galvador.syncdroid.backuppath;

import android.util.Log;

import com.galvador.syncdroid.AppGlobals;

public class DropboxCachePath extends BackupPaths {
    @Override
    public String getRootPath() {
        if(AppGlobals.appContext.getExternalFilesDir(null) == null) {
            Log.w("DropboxPathManager.Cache", "external cache dir is null");
            return "";
        }
        return AppGlobals.appContext.getExternalFilesDir(null).getAbsolutePath() + "/Dropbox";
    }
}
