/*
 * Keeps backups under an SdCardPaths layout, with each cached file named '<type folder>/<original
 * path>.bkp'. copyToCache and restoreFromCache move a file between its original location and that
 * cache entry through FileUtils.copyFileAtomic. Both set the destination's modification time from
 * the source, so a round trip keeps the original time. getTypePath and clearCache work on whole
 * type folders, and getTotalSpace measures the external storage directory.
 */
package com.galvador.syncdroid.backup;

import android.os.Environment;
import android.os.StatFs;

import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.SdCardPaths;

import java.io.File;

public class SdCardBackupStorage implements BackupStorage {

	/**
	 * Set by setRootPath and used as the root for every path lookup in this class.
	 */
	protected String backupPath = "";
	/**
	 * Each instance builds its own SdCardPaths instead of sharing one.
	 */
	protected BackupPaths storage = new SdCardPaths();
	private static final String TAG = "c";

	@Override
	public void deleteCached(String path, ItemType type) {
	    // Builds the same name that copyToCache writes, so exactly that cached copy is targeted.
	    String allpath = storage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
        new File(allpath).delete();

	}

	@Override
	public boolean clearCache(ItemType type) {
	    String allpath = storage.getPathForItem(backupPath, type);
        // Deletes the entire type folder; the result is true without checking what
        // deleteRecursively did.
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

        // Without a cache entry nothing is created at the destination and false is returned.
        if (!src.exists()) {
        	return false;
        }
        File dst = new File(path);
        // The path needs a parent component, because getParentFile() is dereferenced to create the
        // destination's folders.
        dst.getParentFile().mkdirs();
        com.galvador.syncdroid.AppLogger.getInstance().d(TAG,
                "[cacheToOrgin] src:" + src.getAbsolutePath() + "  dst:" + dst.getAbsolutePath());
        // Goes through copyFileAtomic, as copyToCache does, so both directions use the same copy
        // routine.
        boolean ret = FileUtils.copyFileAtomic(src, dst, callback);
        if (!ret) {
        	com.galvador.syncdroid.AppLogger.getInstance().error(TAG, "failed to copy file");
        	return false;
        }
        // Restores the timestamp that copyToCache put on the cache file from the original.
        dst.setLastModified(src.lastModified());
        
		return true;
	}

	@Override
	public void deleteItem(String path) {
	}

	@Override
	public void clearPackageData() {
		
	}

	@Override
	public String getTypePath(ItemType type) {
        String ret = null;

        // Maps each of the nine types to its own getter on storage, rooted at backupPath.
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

		return false;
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
		// Measures the external storage directory, independent of backupPath.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(root);
		long blockSize = stat.getBlockSize();
		long availBlocks = stat.getBlockCount();
		// getBlockCount counts all blocks, so this is capacity; e.g. 2,000,000 blocks of 4096
		// bytes give 8,192,000,000 bytes, multiplied as long.
		return availBlocks * blockSize;
	}

	@Override
	public boolean copyToCache(String path, ItemType type,
			FileUtils.CopyCallback callback) {
        // The full original path is appended, e.g. folder /c/audio and path /sdcard/s.mp3 give
        // /c/audio//sdcard/s.mp3.bkp, so the cache mirrors the original's directories.
        String allpath = storage.getPathForItem(backupPath, type) + "/" + path + ".bkp";
        File dst = new File(allpath);
        // Creates those nested folders before the copy writes into them.
        dst.getParentFile().mkdirs();
        String srcInfo = "[orginToCache] src:" + path;
        String dstInfo = "dst:" + dst.getAbsolutePath();
        boolean ret = FileUtils.copyFileAtomic(new File(path), dst, callback);
        if (!ret) {
        	com.galvador.syncdroid.AppLogger.getInstance().error(TAG, "failed to copy file");
        	return false;
        }
        // Copies the source's modification time onto the cache entry so restoreFromCache can put
        // it back.
        dst.setLastModified(new File(path).lastModified());
        
        return true;
	}
}
