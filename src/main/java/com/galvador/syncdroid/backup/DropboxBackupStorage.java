/*
 * Backs up to a Dropbox account through DropboxManager, using two path layouts: cacheStorage for a
 * local staging tree and originStorage for the remote folders. backupItem picks a local source and
 * a remote destination for each type and passes them to upload, which walks folders recursively.
 * restoreItem downloads a single '.bkp' object back to its original path. getTypePath returns the
 * staging folders, the same ones backupItem uploads when path is null, and clearCache wipes a
 * type's remote folder and its staging folder.
 */
package com.galvador.syncdroid.backup;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.galvador.syncdroid.BackupNameTracker;
import com.galvador.syncdroid.DropboxManager;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.DropboxCachePath;
import com.galvador.syncdroid.backuppath.DropboxRootPath;

import java.io.File;
import java.util.List;

public class DropboxBackupStorage implements BackupStorage {
	/**
	 * Carries every remote call here: metadata listing, upload, download, delete, quota and link
	 * status.
	 */
	DropboxManager dropbox = new DropboxManager();
	
	private String backupPath = "";
	/**
	 * Local staging layout; getTypePath and whole-folder backups read from it.
	 */
	private BackupPaths cacheStorage = new DropboxCachePath();
	/**
	 * Remote layout: destination of uploads, source of downloads and the root that hasItem lists.
	 */
	private BackupPaths originStorage = new DropboxRootPath();
	
	@Override
	public void deleteCached(String path, ItemType type) {

	}
	
	@Override
	public boolean clearCache(ItemType type) {
		// The remote folder is deleted first, then the local staging folder; true is returned
		// without checking either deletion.
		String allPath = originStorage.getPathForItem(backupPath, type);
		dropbox.delete(allPath);
		
		allPath = cacheStorage.getPathForItem(backupPath, type);
		FileUtils.deleteRecursively(new File(allPath));
		return true;
	}

	@Override
	public void setRootPath(String rootPath) {
		backupPath = rootPath;
	}

	@Override
	public boolean restoreFromCache(String path, ItemType type,
			FileUtils.CopyCallback callback) {

		return false;
	}

	@Override
	public void deleteItem(String path) {
		// Only reserves the name with BackupNameTracker; nothing is deleted on Dropbox.
		BackupNameTracker.getInstance().reserveName(path);
	}

	@Override
	public void clearPackageData() {
		ItemType type = ItemType.IT_PACKAGE;
		// Deletes the local package folder; clearCache then removes the remote package folder and
		// repeats the local delete.
		FileUtils.deleteRecursively(new File(cacheStorage.getPathForItem(backupPath, type)));
		clearCache(type);
	}

	@Override
	public String getTypePath(
			com.galvador.syncdroid.backup.BackupStorage.ItemType type) {

		String ret = null;

		// Returns local staging folders, not remote ones.
		switch(type) {

		case IT_SMS:
			ret = cacheStorage.getSmsPath(backupPath);
			break;
		case IT_BOOKMARK:
			ret = cacheStorage.getBookmarkPath(backupPath);
			break;
		case IT_CALLLOG:
			ret = cacheStorage.getCallLogPath(backupPath);
			break;
		case IT_CONTACT:
			ret = cacheStorage.getContactsPath(backupPath);
			break;
		case IT_AUDIO:
			ret = cacheStorage.getAudioPath(backupPath);
			break;
		case IT_PHOTO:
			ret = cacheStorage.getPhotoPath(backupPath);
			break;
		case IT_PHOTO_DCIM:
			ret = cacheStorage.getDcimPhotoPath(backupPath);
			break;
		case IT_VIDEO:
			ret = cacheStorage.getVideoPath(backupPath);
			break;
		case IT_PACKAGE:
			ret = cacheStorage.getPackagePath(backupPath);
			break;
			
		}

		return ret;
	}

	@Override
	public boolean hasItem(String path) {
		try {
			// Lists up to 1000 entries directly under the remote root and compares their bare
			// names case-insensitively, so an entry 'A.JPG' matches 'a.jpg'.
			List<DropboxAPI.Entry> contents = dropbox.getMetadata(originStorage.getRootPath(), 1000, null, true, null).contents;
			// A listing with no contents counts as absent.
			if (contents == null) {
    			return false;
    		}
    		for (DropboxAPI.Entry f : contents) {
    			f.fileName();
    			if (f.fileName().equalsIgnoreCase(path)) {
    				return true;
    			}
    		}
		} catch (DropboxException e) {
			// Any Dropbox failure is printed and reported as absent.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean backupItem(String path, ItemType type,
			ProgressListener listener) {
		String allPath = backupPath;
		
		String srctemp = null;
		String dsttemp = null;
		// With a null path, the whole staging folder for the type is the source. Otherwise the
		// file at path is the source. Audio, photo, DCIM and video store a single file as '<remote
		// type folder>/<path>.bkp', which restoreItem reads back. The other types upload to the
		// type's remote path itself.
		switch(type) {

		case IT_SMS:
			if (path == null) {
				srctemp = cacheStorage.getSmsPath(allPath);
			}
			dsttemp = originStorage.getSmsPath(allPath);
			break;
		case IT_BOOKMARK:
			if (path == null) {
				srctemp = cacheStorage.getBookmarkPath(allPath);
			}
			dsttemp = originStorage.getBookmarkPath(allPath);
			break;
		case IT_CALLLOG:
			if (path == null) {
				srctemp = cacheStorage.getCallLogPath(allPath);
			}
			dsttemp = originStorage.getCallLogPath(allPath);
			break;
		case IT_CONTACT:
			if (path == null) {
				srctemp = cacheStorage.getContactsPath(allPath);
			}
			dsttemp = originStorage.getContactsPath(allPath);
			break;
		case IT_AUDIO:
			if (path == null) {
				dsttemp = originStorage.getAudioPath(allPath);
				srctemp = cacheStorage.getAudioPath(allPath);
			} else {
				// E.g. remote folder R and path /sdcard/m.mp3 give R//sdcard/m.mp3.bkp.
				dsttemp = originStorage.getPathForItem(allPath, type) + "/" + path + ".bkp";
			}
			break;
		case IT_PHOTO:
			if (path == null) {
				dsttemp = originStorage.getPhotoPath(allPath);
				srctemp = cacheStorage.getPhotoPath(allPath);
			} else {
				dsttemp = originStorage.getPathForItem(allPath, type) + "/" + path + ".bkp";
			}
			break;
		case IT_PHOTO_DCIM:
			if (path == null) {
				dsttemp = originStorage.getDcimPhotoPath(allPath);
				srctemp = cacheStorage.getDcimPhotoPath(allPath);
			} else {
				dsttemp = originStorage.getPathForItem(allPath, type) + "/" + path + ".bkp";
			}
			break;
		case IT_VIDEO:
			if (path == null) {
				dsttemp = originStorage.getVideoPath(allPath);
				srctemp = cacheStorage.getVideoPath(allPath);
			} else {
				dsttemp = originStorage.getPathForItem(allPath, type) + "/" + path + ".bkp";
			}
			break;
		case IT_PACKAGE:
			if (path == null) {
				srctemp = cacheStorage.getPackagePath(allPath);
			}
			dsttemp = originStorage.getPackagePath(allPath);
			break;
		}
		// A null destination from the path getters aborts the backup.
		if (dsttemp == null) {
			return false;
		}
		// For single-file backups srctemp is still null here and takes path; with a null path
		// every case already set srctemp, so this returns false only if a staging getter returned
		// null.
		if (srctemp == null) {
			srctemp = path;
			if (srctemp == null) {
				return false;
			}
		}

		String srcInfo = "src:" + srctemp;
		String dstInfo = "dst:" + dsttemp;
		// upload decides between a single file and a folder by listing src.
		return upload(new File(srctemp), dsttemp, listener);
	}

	/**
	 * DropboxManager uploads single files, so a folder goes up file by file under dst.
	 */
	private boolean upload(File src, String dst, ProgressListener listener) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion in
		// one upload; an empty folder uploads nothing and succeeds.
		File[] files = src.listFiles();
		if (files == null) {
			return dropbox.uploadFile(src.getPath(), dst, listener);
		}
		for (File f : files) {
			// Each child keeps its name under dst, so the remote tree mirrors the local one; the
			// first failure stops the walk and leaves the files already sent in place.
			if (!upload(f, dst + "/" + f.getName(), listener)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean restoreItem(String path, ItemType type,
			DownloadProgressListener filter) {
		// Reads the '<remote type folder>/<path>.bkp' object that backupItem writes for single
		// media files and writes it to path.
		String dsttemp = originStorage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
		boolean ret = dropbox.downloadWithListener(dsttemp,
				path, filter);
		return ret;
	}
	@Override
	public long getTotalSpace() {
		// Reports the free quota from DropboxManager, whereas the local storages report volume
		// capacity.
		return dropbox.getFreeQuota();
	}

	@Override
	public boolean copyToCache(String path, ItemType type,
			FileUtils.CopyCallback callback) {

		return true;
	}
	
	public boolean isAvailable() {
		// Offline devices report unavailable before DropboxManager is asked whether an account is
		// linked.
		if (!FileUtils.isNetworkAvailable()) {
			return false;
		}
		return dropbox.isLinked();
	}

}
