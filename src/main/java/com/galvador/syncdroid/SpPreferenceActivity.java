/*
 * Preference screen that lists storage volumes as backup locations and obtains document-tree
 * access to the external card. onCreate fills a ListPreference with each volume's free/total size
 * as the entry and its absolute path as the value. Changing that preference while the screen is
 * resumed updates StorageSettings, notifies LocalBackupService and refreshes BackupNameTracker.
 * Clicking "extcard_permission" on Lollipop and later launches the document-tree picker.
 * onActivityResult stores the chosen tree and an app folder inside it in the "Settings"
 * preferences and takes a persistable permission.
 */
package com.galvador.syncdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.galvador.syncdroid.backuppath.StorageSettings;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class SpPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Map<String, File> storageDirs;
	/**
	 * Request code passed to the tree picker; onActivityResult ignores results carrying any other
	 * code.
	 */
	private int requestCode = 1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// A cancelled picker returns here and leaves the saved URIs unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == this.requestCode
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Uri rootUri = resultData.getData();
			
			DocumentFile root = DocumentFile.fromTreeUri(this, rootUri);
			
			// Reuses an existing folder named AppGlobals.appFolderName in the chosen tree, or
			// creates one. If creation fails it logs and returns before anything is saved.
			DocumentFile progFolder = root.findFile(AppGlobals.appFolderName);

			if (progFolder == null) {
				progFolder = root
						.createDirectory(AppGlobals.appFolderName);
				if (progFolder == null) {
					String logStr = "create program folder failed on extcard";
					AppGlobals.writeLog(logStr);
					
					return;
				}
			}
			
			Uri progFolderUri = progFolder.getUri();
			
			// Persist changes
			SharedPreferences settings = getSharedPreferences("Settings",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// "docUri" holds the app folder and "rootDocUri" the tree root. Both are written in
			// one commit.
			if (progFolderUri != null) {
				editor.putString("docUri", progFolderUri.toString());
			}
			
			editor.putString("rootDocUri", rootUri.toString());
			editor.commit();
			
			AppGlobals.isDocumentTreeUsable(false);
			
			// Only the read and write grant bits from the result are passed on.
			// takePersistableUriPermission keeps the grant across restarts. A failure is only
			// logged, because the URIs are already saved by this point.
			int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			try {
				AppGlobals.appContext.getContentResolver().takePersistableUriPermission(rootUri, takeFlags);
			} catch (Exception e) {
				e.printStackTrace();
				AppGlobals.writeLog(e.getMessage());
			}
			

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		ListPreference prefs = (ListPreference) findPreference("sdcard_list_preference");
		
		String currentChoice = StorageSettings.getInstance().getStoragePath();
		prefs.setSummary(currentChoice);
		
		Map<String, File> curStorageDirs = StorageVolumeFinder.getStorageVolumes(this);
		
		this.storageDirs = curStorageDirs;
		if (curStorageDirs != null) {
			
			// Both arrays are sized to the map. The index i advances for every value, so each
			// entry stays at the same index as its path.
			int size = curStorageDirs.values().size();
			String[] sdcardEntries = new String[size];
			String[] sdcardEntryValues = new String[size];
			int i = 0;
			
			Collection<File> storageDirColl = curStorageDirs.values();
			
			for(File dir : storageDirColl){
				if(dir != null){
					
					sdcardEntryValues[i] = dir.getAbsolutePath();
				    StatFs sdCardStat = new StatFs(dir.getAbsolutePath());
				    long blockSize = sdCardStat.getBlockSize();
				    long availCount = sdCardStat.getAvailableBlocks();
				    long totalCount = sdCardStat.getBlockCount();
					
					// Sizes are block counts times block size. For example, 1,000 free blocks of
					// 4,096 bytes give 4,096,000 bytes. FileUtils.formatSize formats each size,
					// and the two are joined as "free/total".
					sdcardEntries[i] = FileUtils.formatSize(availCount * blockSize) + "/" + FileUtils.formatSize(totalCount * blockSize);
				}
				i++;
			}
			
			prefs.setEntries(sdcardEntries);
			prefs.setEntryValues(sdcardEntryValues);
			
			// Preselects the entry whose path equals the stored storage path. If none matches, no
			// value is set here.
			for (int j = 0; j < size; j++) {
				if (sdcardEntryValues[j].equals(currentChoice)) {
					prefs.setValue(sdcardEntryValues[j]);
				}
			}
		}
		
		Preference externalsdcardPermission =  findPreference("extcard_permission");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Stop listening for preference changes while paused
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Below Lollipop the click goes straight to the default handling, with no picker or toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (AppGlobals.isExtCardExist(true)) {
				if (preference.getKey().equals("extcard_permission")) {
					
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, this.requestCode);
				}

			} else {
				// Without an external card, a toast is shown instead of opening the picker.
				if (preference.getKey().equals("extcard_permission")) {
					Toast.makeText(this, R.string.noSDcrd, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Listen for preference changes while resumed
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (key.equals("sdcard_list_preference")) {

			ListPreference listPref = (ListPreference) findPreference(key);

			// The summary shows the chosen path, the same value that onCreate shows.
			listPref.setSummary(listPref.getValue());
			
			// Sends LocalBackupService the storagePathChanged action before the new path is stored
			// in StorageSettings and the backup names are refreshed.
			Intent intent = new Intent();
			intent.setClass(AppGlobals.appContext, LocalBackupService.class);
			intent.putExtra("action", "com.galvador.syncdroid.storagePathChanged");
			startService(intent);
			
			StorageSettings.getInstance().setStoragePath(listPref.getValue());
			
			BackupNameTracker.getInstance().refreshNames();
		}
	}
}
