package com.galvador.syncdroid.backuppath;

import android.util.Log;

import com.galvador.syncdroid.AppGlobals;

/**
 * Paths of the repo backup under the app's external files folder, e.g.
 * <external files>/repo/Contacts.
 */
public class SdCardPaths extends BackupPaths {
	@Override
	public String getRootPath() {
		// Empty when external storage is unavailable, like DropboxCachePath.
		if (AppGlobals.appContext.getExternalFilesDir(null) == null) {
			Log.w("SdCardPaths", "external files dir is null");
			return "";
		}
		return AppGlobals.appContext.getExternalFilesDir(null).getAbsolutePath();
	}
}
