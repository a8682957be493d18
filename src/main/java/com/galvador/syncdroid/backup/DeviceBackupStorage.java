/*
 * Backs up to a local directory tree whose per-type folders come from the shared StorageSettings
 * instance, combined with backupPath. Each cached file is stored as '<type folder>/<original
 * path>.bkp'. copyToCache and restoreFromCache build that same name, so one undoes the other, and
 * both carry the source's modification time across. deleteItem and hasItem record and query names
 * in the BackupNameTracker singleton instead of touching files.
 */
package com.galvador.syncdroid.backup;

import android.os.StatFs;

import com.galvador.syncdroid.BackupNameTracker;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.StorageSettings;

import java.io.File;

public class DeviceBackupStorage implements BackupStorage {

	/**
	 * Set by setRootPath and passed into every path lookup, so calls made before it build paths
	 * from the initial value.
	 */
	protected String backupPath = "";
	protected BackupPaths storage = StorageSettings.getInstance();
	private static final String TAG = "d";
   
	@Override
	public void deleteCached(String path, ItemType type) {
	    // Uses the same name that copyToCache writes, so only that one cached copy is removed.
	    String allpath = storage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
        new File(allpath).delete();

	}

	@Override
	public boolean clearCache(ItemType type) {
	    String allpath = storage.getPathForItem(backupPath, type);
        // Removes the whole type folder, not only the .bkp files; true is returned without
        // checking what deleteRecursively did.
        FileUtils.deleteRecursively(new File(allpath));

		return true;
	}

	@Override
	public void setRootPath(String rootPath) {
		backupPath = rootPath;
	}

	@Override
	public boolean restoreFromCache(String path, ItemType type,
			FileUtils.CopyCallback callback) {
        String allpath = storage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
        File src = new File(allpath);

        // A missing cache entry returns false before anything is created at the destination.
        if (!src.exists()) {
        	return false;
        }
        File dst = new File(path);
        // The path must have a parent component, because getParentFile() is dereferenced to create
        // the restored file's folders.
        dst.getParentFile().mkdirs();
        com.galvador.syncdroid.AppLogger.getInstance().d(TAG,
                "[cacheToOrgin] src:" + src.getAbsolutePath() + "  dst:" + dst.getAbsolutePath());
        boolean ret = FileUtils.copyFile(src, dst, callback);
        if (!ret) {
        	com.galvador.syncdroid.AppLogger.getInstance().error(TAG, "failed to copy file");
        	return false;
        }
        // copyToCache stamped the cache file with the original's time, so this puts that time back
        // on the restored file.
        dst.setLastModified(src.lastModified());
        
		return true;
	}

	@Override
	public void deleteItem(String path) {
		// Only records the path with the tracker; no file is removed, and hasItem later queries
		// the same tracker.
		BackupNameTracker.getInstance().addName(path);
	}

	@Override
	public void clearPackageData() {
	    // Same effect as clearCache(IT_PACKAGE): the whole package folder is deleted.
	    String allpath = storage.getPathForItem(backupPath, ItemType.IT_PACKAGE);
        FileUtils.deleteRecursively(new File(allpath));
	}

	@Override
	public String getTypePath(ItemType type) {

		String ret = null;

		// Each of the nine types has its own getter on storage, all taking backupPath as the root.
		switch(type) {

		case IT_SMS:
			ret = storage.getSmsPath(backupPath);
			break;
		case IT_BOOKMARK:
			ret = storage.getBookmarkPath(backupPath);
			break;
		case IT_CALLLOG:
			ret = storage.getCallLogPath(backupPath);
			break;
		case IT_CONTACT:
			ret = storage.getContactsPath(backupPath);
			break;
		case IT_AUDIO:
			ret = storage.getAudioPath(backupPath);
			break;
		case IT_PHOTO:
			ret = storage.getPhotoPath(backupPath);
			break;
		case IT_PHOTO_DCIM:
			ret = storage.getDcimPhotoPath(backupPath);
			break;
		case IT_VIDEO:
			ret = storage.getVideoPath(backupPath);
			break;
		case IT_PACKAGE:
			ret = storage.getPackagePath(backupPath);
			break;
			
		}

		return ret;
	}

	@Override
	public boolean hasItem(String path) {

		return BackupNameTracker.getInstance().hasName(path);
	}

	@Override
	public boolean backupItem(String path, ItemType type,
			ProgressListener listener) {

		return true;
	}
	
	@Override
	public boolean restoreItem(String path, ItemType type,
			DownloadProgressListener filter) {

		return true;
	}
	@Override
	public long getTotalSpace() {
		// Measures the volume holding the StorageSettings storage path, not backupPath.
		String root = StorageSettings.getInstance().getStoragePath();
	    StatFs stat = new StatFs(root);
	    long blockSize = stat.getBlockSize();
	    long availBlocks = stat.getBlockCount();
	    // getBlockCount counts every block, so this is the volume's capacity; e.g. 1,000,000
	    // blocks of 4096 bytes gives 4,096,000,000 bytes, computed in long.
	    return availBlocks * blockSize;
	}

	@Override
	public boolean copyToCache(String path, ItemType type,
			FileUtils.CopyCallback callback) {

        // The whole original path is appended, e.g. type folder /x/photo and path /sdcard/a.jpg
        // give /x/photo//sdcard/a.jpg.bkp, so the cache mirrors the original's directory layout.
        String allpath = storage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
        File dst = new File(allpath);
        // Creates the nested folders that the appended original path introduces.
        dst.getParentFile().mkdirs();
        String srcInfo = "[orginToCache] src:" + path;
        String dstInfo = "dst:" + dst.getAbsolutePath();
        boolean ret = FileUtils.copyFile(new File(path), dst, callback);
        if (!ret) {
        	com.galvador.syncdroid.AppLogger.getInstance().error(TAG, "failed to copy file");
        	return false;
        }
        // Stamps the cached copy with the source's modification time so restoreFromCache can carry
        // it back.
        dst.setLastModified(new File(path).lastModified());
        
        return true;
	}
}
