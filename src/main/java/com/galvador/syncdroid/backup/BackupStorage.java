/*
 * Defines the operations every backup target provides: a root set by setRootPath, per-type folders
 * from getTypePath, transfers to and from the target, and a per-file cache that can be filled,
 * restored from and cleared.
 */
package com.galvador.syncdroid.backup;

import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.DownloadProgressListener;

public interface BackupStorage {

	/**
	 * Kinds of data that get backed up; each constant holds a fixed integer code, 1 to 9 in
	 * declaration order.
	 */
	public enum ItemType {

		
		IT_SMS(1),
		IT_BOOKMARK(2),
		IT_CALLLOG(3),
		IT_CONTACT(4),
		IT_AUDIO(5),
		IT_PHOTO(6),
		IT_PHOTO_DCIM(7),
		IT_VIDEO(8),
		IT_PACKAGE(9);
		
		private final int code;
		
		private ItemType(int val){
			this.code = val;
		}
	}
	

	void setRootPath(String rootPath);
	

	boolean backupItem(String path, ItemType type, ProgressListener listener);
	
	boolean restoreItem(String path, ItemType type, DownloadProgressListener filter);

	void deleteItem(String path);

	String getTypePath(ItemType type);
	
	boolean hasItem(String path);
	
	// get the total storage size
	long getTotalSpace();
	
	void clearPackageData();

	boolean copyToCache(String path, ItemType type, FileUtils.CopyCallback callback);

	boolean restoreFromCache(String path, ItemType type, FileUtils.CopyCallback callback);
	
	void deleteCached(String path, ItemType type);
	
	boolean clearCache(ItemType type);
}
