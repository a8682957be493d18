package com.galvador.syncdroid.backuppath;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.galvador.syncdroid.AppGlobals;

/**
 * Backup paths on the chosen storage volume: <volume>/Syncdroid/backup/<name>/... The volume is
 * kept in the default preferences under "sdcard_list_preference", where the settings screen
 * stores it, so the choice holds across launches; until one is made it is the primary external
 * storage.
 */
public class StorageSettings extends BackupPaths {
	private static final String RootPathRelative = "/Syncdroid/backup";
	private static final String PrefKey = "sdcard_list_preference";
	private static StorageSettings mgr = new StorageSettings();

	protected StorageSettings() {
	}

	public static StorageSettings getInstance() {
		return mgr;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppGlobals.appContext);
	}

	public void setStoragePath(String newPath) {
		getPreferences().edit().putString(PrefKey, newPath).commit();
	}

	public String getStoragePath() {
		return getPreferences().getString(PrefKey,
				Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	@Override
	public String getRootPath() {
		return getStoragePath() + RootPathRelative;
	}
}
