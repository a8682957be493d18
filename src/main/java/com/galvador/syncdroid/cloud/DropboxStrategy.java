/*
 * Backs up to a Dropbox account through DropboxManager, using two path managers built from the
 * current backup name: a cache manager for local files and a remote manager for Dropbox paths.
 * uploadFile and downloadFile pair a local path with its remote counterpart. deleteFolder and
 * onBackupFailed clear an item's folder on both sides. cacheExistPackage looks for a name in the
 * remote root. The strategy counts as usable only when the network is up and the Dropbox account
 * is linked.
 */
package com.galvador.syncdroid.cloud;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.DropboxManager;
import com.galvador.syncdroid.BackupNameTracker;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.pathMgr.DropboxPathManager;
import com.galvador.syncdroid.pathMgr.PathManager;

import java.io.File;

public class DropboxStrategy implements CloudStrategy {

	private static final String TAG = DropboxStrategy.class.getSimpleName();
	
	/**
	 * Performs every remote call here: upload, download, delete, metadata listing and quota.
	 */
	DropboxManager mDropboxManager;
	/**
	 * Empty until setBackupName is called, and every path lookup reads it at call time, so it must
	 * be set before working on a given backup.
	 */
	private String mBackupName = "";
	
	/**
	 * Resolves local cache paths, while mRemotePathMgr resolves the matching Dropbox paths for the
	 * same backup name and item type.
	 */
	private PathManager mCachePathMgr;
	private PathManager mRemotePathMgr;
	
	public DropboxStrategy() {
		mDropboxManager = new DropboxManager();
		mCachePathMgr = new DropboxPathManager.Cache();
		mRemotePathMgr = new DropboxPathManager.Remote();
	}

	@Override
	public void setBackupName(String backupName) {
		mBackupName = backupName;
	}
	
	@Override
	public String getLocalXmlFilePath(ItemType itemType) {
		String backupName = mBackupName;
		String filePath = null;
		// Each of the nine item types has a case; a null itemType throws NullPointerException from
		// the switch.
		switch(itemType) {
		case IT_SMS:
			filePath = mCachePathMgr.getSmsXmlPath(backupName);
			break;
		case IT_BOOKMARK:
			filePath = mCachePathMgr.getBookmarkXmlPath(backupName);
			break;
		case IT_CALLLOG:
			filePath = mCachePathMgr.getCallLogXmlPath(backupName);
			break;
		case IT_CONTACT:
			filePath = mCachePathMgr.getContactsXmlPath(backupName);
			break;
		case IT_AUDIO:
			filePath = mCachePathMgr.getAudioXmlPath(backupName);
			break;
		case IT_PHOTO:
			filePath = mCachePathMgr.getPhotoXmlPath(backupName);
			break;
		case IT_PHOTO_DCIM:
			filePath = mCachePathMgr.getDCIMPhotoXmlPath(backupName);
			break;
		case IT_VIDEO:
			filePath = mCachePathMgr.getVideoXmlPath(backupName);
			break;
		case IT_PACKAGE:
			filePath = mCachePathMgr.getPackageXml(backupName);
			break;
		}
		return filePath;
	}
	
	@Override
	public boolean uploadFile(String localFilePath, ItemType itemType, ProgressListener upProgress) {
		// A null local path uploads the item's XML from the cache; media files are
		// mirrored under the item's remote folder with a ".bkp" suffix.
		String backupName = mBackupName, remoteFilePath = null;
		switch(itemType) {
		case IT_SMS:
			localFilePath = (localFilePath != null) ? localFilePath : mCachePathMgr.getSmsXmlPath(backupName);
			remoteFilePath = mRemotePathMgr.getSmsXmlPath(backupName);
			break;
		case IT_BOOKMARK:
			localFilePath = (localFilePath != null) ? localFilePath : mCachePathMgr.getBookmarkXmlPath(backupName);
			remoteFilePath = mRemotePathMgr.getBookmarkXmlPath(backupName);
			break;
		case IT_CALLLOG:
			localFilePath = (localFilePath != null) ? localFilePath : mCachePathMgr.getCallLogXmlPath(backupName);
			remoteFilePath = mRemotePathMgr.getCallLogXmlPath(backupName);
			break;
		case IT_CONTACT:
			localFilePath = (localFilePath != null) ? localFilePath : mCachePathMgr.getContactsXmlPath(backupName);
			remoteFilePath = mRemotePathMgr.getContactsXmlPath(backupName);
			break;
		case IT_AUDIO:
			if (localFilePath == null) {
				remoteFilePath = mRemotePathMgr.getAudioXmlPath(backupName);
				localFilePath = mCachePathMgr.getAudioXmlPath(backupName);
			} else {
			// A media file keeps its local path under the item's remote folder, for example folder
			// F and path x/a.mp3 give F/x/a.mp3.bkp.
			remoteFilePath = mRemotePathMgr.getFolder(backupName, itemType) + "/" + localFilePath + ".bkp";
			}
			break;
		case IT_PHOTO:
			if (localFilePath == null) {
				remoteFilePath = mRemotePathMgr.getPhotoXmlPath(backupName);
				localFilePath = mCachePathMgr.getPhotoXmlPath(backupName);
			} else {
				remoteFilePath = mRemotePathMgr.getFolder(backupName, itemType) + "/" + localFilePath + ".bkp";
			}
			break;
		case IT_PHOTO_DCIM:
			if (localFilePath == null) {
				remoteFilePath = mRemotePathMgr.getDCIMPhotoXmlPath(backupName);
				localFilePath = mCachePathMgr.getDCIMPhotoXmlPath(backupName);
			} else {
				remoteFilePath = mRemotePathMgr.getFolder(backupName, itemType) + "/" + localFilePath + ".bkp";
			}
			break;
		case IT_VIDEO:
			if (localFilePath == null) {
				remoteFilePath = mRemotePathMgr.getVideoXmlPath(backupName);
				localFilePath = mCachePathMgr.getVideoXmlPath(backupName);
			} else {
				remoteFilePath = mRemotePathMgr.getFolder(backupName, itemType) + "/" + localFilePath + ".bkp";
			}
			break;
		case IT_PACKAGE:
			localFilePath = (localFilePath != null) ? localFilePath : mCachePathMgr.getPackageXml(backupName);
			remoteFilePath = mRemotePathMgr.getPackageXml(backupName);
			break;
		}
		boolean ret = false;
		Log.i(TAG, "upload file");
		// Each case sets both paths, so this guard only matters if a path manager returns null;
		// then nothing is sent and false is returned.
		if (remoteFilePath != null && localFilePath != null) {
			Log.v(TAG, "src:" + localFilePath);
			Log.v(TAG, "dst:" + remoteFilePath);
			ret = mDropboxManager.uploadFile(localFilePath, remoteFilePath, upProgress);
		}
		
		return ret;
		
	}

	@Override
	public boolean downloadFile(String localFilePath,ItemType itemType, DownloadProgressListener downLoadListener) {
		// Builds the same remote path as the media branch of uploadFile, so a file uploaded from
		// path P is fetched back to P.
		String remoteFilePath = mRemotePathMgr.getFolder(mBackupName, itemType) + "/" + localFilePath + ".bkp";
		return mDropboxManager.downloadWithListener(remoteFilePath, localFilePath, downLoadListener);
	}

	@Override
	public boolean deleteFolder(ItemType itemType) {
		// Removes the item's folder on Dropbox first, then the local cache copy of it.
		String remoteFolderPath = mRemotePathMgr.getFolder(mBackupName, itemType);
		mDropboxManager.delete(remoteFolderPath);

		String localFolderPath  = mCachePathMgr.getFolder(mBackupName, itemType);
		FileUtils.deleteRecursively(new File(localFolderPath));
		return true;
	}
	
	public String[] getPackages() {
		return null;
	}

	@Override
	public boolean isStrategyValide() {
		// Checks the network first, so no Dropbox query is made while offline.
		if (!FileUtils.isNetworkAvailable()) {
			return false;
		}
		return mDropboxManager.isLinked();
	}

	public boolean orginToCache(String localPath, ItemType itemType,
			FileUtils.CopyCallback copyListener) {
		return true;
	}

	@Override
	public void cacheAddPackage(String backupName) {
		// Reserves the name in the process-wide BackupNameTracker, and cacheDelPackage releases it
		// again.
		BackupNameTracker.getInstance().reserveName(backupName);
	}

	@Override
	public void cacheDelPackage(String backupName) {
		BackupNameTracker.getInstance().unreserveName(backupName);
	}
	

	@Override
	public boolean cacheExistPackage(String packageName) {
		DropboxAPI.Entry entry;
		try {
			// Lists the remote root and compares each entry's name with packageName, ignoring
			// case; a DropboxException is printed and the result is false.
			entry = mDropboxManager.getMetadata(mRemotePathMgr.getRootPath(), 1000, null, true, null);
			// Without a contents list there is nothing to match, so the name counts as absent.
			if (entry.contents == null) return false;
			for (DropboxAPI.Entry ent : entry.contents) {
				Log.v(TAG, ent.fileName());
				if (ent.fileName().equalsIgnoreCase(packageName)) {
					return true;
				}
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean cacheToOrgin(String remotePath,ItemType itemType,FileUtils.CopyCallback listener) {
		return false;
	}

	@Override
	public void onBackupFailed() {
		// Drops the local cache of the package folder, then deleteFolder removes the remote folder
		// and clears the same local path again.
		FileUtils.deleteRecursively(new File(mCachePathMgr.getFolder(mBackupName, ItemType.IT_PACKAGE)));

		deleteFolder(ItemType.IT_PACKAGE);
	}

	public long getRemaininigAmount(){
		return mDropboxManager.getFreeQuota();
	}

	@Override
	public void deleteFile(String localFilePath, ItemType itemType) {
		
	}

}
