/*
 * Builds a single-choice dialog of the volumes returned by StorageVolumeFinder, each labelled with
 * its path and free/total size, and preselects the one StorageSettings holds. Tapping an item only
 * records its index; the change happens on OK, which stores the path, starts LocalBackupService
 * with a storagePathChanged action, refreshes BackupNameTracker and finally calls the listener.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;

import com.galvador.syncdroid.backuppath.StorageSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the storage volume that backups go to, as the settings screen does: the
 * choice is stored through StorageSettings, the service is told, and the backup names are read
 * again from the new volume.
 */
public class SwitchSdcardDlgFragment extends DialogFragment
{
	public interface SwitchListener{
		void onSwitched();
	}

	SwitchListener listener = null;
	/**
	 * Kept parallel to the dialog's labels, so a position in the list is also an index into paths.
	 */
	List<String> paths = new ArrayList<String>();
	/**
	 * Stays -1 when the stored path matches none of the volumes; the dialog then shows nothing
	 * checked, and OK does nothing until an item is tapped.
	 */
	int checkedItem = -1;

	public void setListener(SwitchListener l)
	{
		listener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String current = StorageSettings.getInstance().getStoragePath();
		List<String> labels = new ArrayList<String>();
		for (File dir : StorageVolumeFinder.getStorageVolumes(getActivity()).values()) {
			if (dir.getAbsolutePath().equals(current)) {
				// Read before the add, so it is the index this path is about to take: a match on
				// the third volume gives 2.
				checkedItem = paths.size();
			}
			paths.add(dir.getAbsolutePath());
			// Labelled like the settings screen: free over total bytes.
			StatFs stat = new StatFs(dir.getAbsolutePath());
			// Held as long so the products with the int block counts are computed in long and
			// cannot overflow.
			long blockSize = stat.getBlockSize();
			labels.add(dir.getAbsolutePath() + "\n"
					+ FileUtils.formatSize(stat.getAvailableBlocks() * blockSize) + "/"
					+ FileUtils.formatSize(stat.getBlockCount() * blockSize));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_switch_sdcard)
				.setSingleChoiceItems(labels.toArray(new String[labels.size()]), checkedItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkedItem = which;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (checkedItem < 0)
							return;
						// The path is stored before the service and the name tracker are told, so
						// anything they read from StorageSettings afterwards already gives the new
						// volume.
						StorageSettings.getInstance().setStoragePath(paths.get(checkedItem));

						Intent intent = new Intent();
						intent.setClass(AppGlobals.appContext, LocalBackupService.class);
						intent.putExtra("action", "com.galvador.syncdroid.storagePathChanged");
						getActivity().startService(intent);

						BackupNameTracker.getInstance().refreshNames();
						if (listener != null)
							listener.onSwitched();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		return builder.create();
	}
}
