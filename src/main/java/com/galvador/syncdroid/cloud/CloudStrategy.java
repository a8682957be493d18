/*
 * Defines the contract for a backup storage back end, with one backup identified by the name given
 * to setBackupName. Callers pick an ItemType and can ask for that item's local XML path, and can
 * upload, download or delete files for it. They can also copy files between their original
 * location and the backup, check and reserve backup names, and query free space. onBackupFailed
 * lets a back end undo a partial backup.
 */
package com.galvador.syncdroid.cloud;

import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.FileUtils;

public interface CloudStrategy {
	
	/**
	 * Each kind of backed-up data has a fixed integer from 1 to 9, in declaration order, which
	 * getValue returns.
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
		private final int value;
		ItemType(int value_) {
			value = value_;
		}
		public int getValue() {
			return value;
		}
	}
	public void setBackupName(String backupName);
	public String getLocalXmlFilePath(ItemType itemType);
	public boolean uploadFile(String localFilePath,ItemType itemType, ProgressListener upProgress);
	public boolean downloadFile(String localFilePath, ItemType IT_AUDIO, DownloadProgressListener downLoadListener);
	public boolean deleteFolder(ItemType itemType);
	public boolean isStrategyValide();
	public String[] getPackages();
	public boolean orginToCache(String filePath, ItemType itemType,	FileUtils.CopyCallback copyListener);
	public void cacheAddPackage(String backupNam);
	public void cacheDelPackage(String backupNam);
	public boolean cacheExistPackage(String hierarchyFileName);
	public boolean cacheToOrgin(String filePath, ItemType itemType,	FileUtils.CopyCallback copyListener);
	public void onBackupFailed();
	public long getRemaininigAmount();
	public void deleteFile(String localFilePath, ItemType itemType);

}
