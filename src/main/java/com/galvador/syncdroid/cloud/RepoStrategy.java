/*
 * Keeps backups on device storage through a single SyncRepoPathManager, so the item folders it
 * resolves hold the backup copies themselves. orginToCache copies an original file into its item
 * folder as path plus ".bkp", and cacheToOrgin copies it back to the original path. deleteFile and
 * deleteFolder remove these copies. Upload and download do nothing and report success. All folder
 * lookups use the name given to setBackupName, which is empty until then.
 */
package com.galvador.syncdroid.cloud;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.LogUtil;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.pathMgr.PathManager;
import com.galvador.syncdroid.pathMgr.SyncRepoPathManager;

import java.io.File;

public class RepoStrategy implements CloudStrategy{

	private static final String TAG = RepoStrategy.class.getSimpleName();
	
	protected String mBackupName = "";
	
	protected PathManager mPathManager;
	
	public RepoStrategy() {
		mPathManager = new SyncRepoPathManager();
	}

	@Override
	public void setBackupName(String backupName) {
		mBackupName = backupName;
	}
	
	@Override
	public boolean isStrategyValide() {
		// No network or account is involved, so the strategy is always usable.
		return true;
	}
	
	@Override
	public String getLocalXmlFilePath(ItemType itemType) {
		String backupName = mBackupName;
		String filePath = null;
		switch(itemType) {
		case IT_SMS:
			filePath = mPathManager.getSmsXmlPath(backupName);
			break;
		case IT_BOOKMARK:
			filePath = mPathManager.getBookmarkXmlPath(backupName);
			break;
		case IT_CALLLOG:
			filePath = mPathManager.getCallLogXmlPath(backupName);
			break;
		case IT_CONTACT:
			filePath = mPathManager.getContactsXmlPath(backupName);
			break;
		case IT_AUDIO:
			filePath = mPathManager.getAudioXmlPath(backupName);
			break;
		case IT_PHOTO:
			filePath = mPathManager.getPhotoXmlPath(backupName);
			break;
		case IT_PHOTO_DCIM:
			filePath = mPathManager.getDCIMPhotoXmlPath(backupName);
			break;
		case IT_VIDEO:
			filePath = mPathManager.getVideoXmlPath(backupName);
			break;
		case IT_PACKAGE:
			filePath = mPathManager.getPackageXml(backupName);
			break;
		}
		return filePath;
	}
	
	@Override
	public boolean uploadFile(String localFilePath, ItemType itemType, ProgressListener upProgress) {
		return true;
	}

	@Override
	public boolean downloadFile(String localFilePath,ItemType itemType, DownloadProgressListener downLoadListener) {
		return true;
	}

	@Override
	public boolean deleteFolder(ItemType itemType) {
		String filePath = mPathManager.getFolder(mBackupName, itemType);
		FileUtils.deleteRecursively(new File(filePath));
		return true;
	}
	
	public String[] getPackages() {
		return null;
	}

	@Override
	public boolean orginToCache(String localPath, ItemType itemType,
			FileUtils.CopyCallback copyListener) {
		// The cached copy mirrors the original absolute path under the item folder.
		String folder = mPathManager.getFolder(mBackupName, itemType);
		// The copy mirrors the original path, for example folder F and /sdcard/a.jpg give
		// F/sdcard/a.jpg.bkp once File collapses the doubled separator.
		String dstPath = folder + "/" + localPath +".bkp";
		File dstFile = new File(dstPath);
		// Creates the mirrored directory chain; if that fails, the copy below fails and false is
		// returned.
		dstFile.getParentFile().mkdirs();
		Log.v(TAG, "[orginToCache] src:" + localPath);
		Log.v(TAG, "dst:" + dstFile.getAbsolutePath());
		if (!FileUtils.copyFileAtomic(new File(localPath), dstFile, copyListener)) {
			LogUtil.getGlobalHandle().i(TAG, "failed to copy file");
			return false;
		}
		Log.v(TAG, "[orginToCache] success");
		// Gives the copy the original's modification time, which cacheToOrgin later hands back to
		// the restored file.
		dstFile.setLastModified(new File(localPath).lastModified());
		return true;
	}
	
	public boolean cacheToOrgin(String localPath, ItemType itemType,
			FileUtils.CopyCallback copyListener) {
		boolean ret = false;
		String folder = mPathManager.getFolder(mBackupName, itemType);
		// Uses the same path formula as orginToCache, so it reads exactly the copy that method
		// wrote.
		String srcPath = folder + "/" + localPath +".bkp";
		File srcFile = new File(srcPath);
		// Without a backup copy, the original location is left untouched and false is returned.
		if (!srcFile.exists()) {
			return ret;
		} 
		File dstFile = new File(localPath);
		
		// Recreates the original's parent directories in case they were removed since the backup.
		dstFile.getParentFile().mkdirs();
		LogUtil.getGlobalHandle().v(TAG, "[cacheToOrgin] src:" + srcFile.getAbsolutePath() + "  dst:" + dstFile.getAbsolutePath());
		if (!FileUtils.copyFileAtomic(srcFile, dstFile, copyListener)) {
			LogUtil.getGlobalHandle().i(TAG, "failed to copy file");
			return ret;
		}
		// The restored file gets the backup copy's timestamp, which is the original's time when it
		// was backed up.
		dstFile.setLastModified(srcFile.lastModified());
		return true;
	}

	@Override
	public void cacheAddPackage(String backupName) {
		
	}

	@Override
	public void cacheDelPackage(String backupName) {
		
	}

	@Override
	public boolean cacheExistPackage(String packageName) {
		// Always reports the name as absent.
		return false;
	}

	@Override
	public void onBackupFailed() {
		
	}
	
	public long getRemaininigAmount(){
		 // Free bytes on external storage are available blocks times block size, for example 1000
		 // blocks of 4096 bytes give 4,096,000. Both values are held as long, so the product is
		 // computed in long.
		 String SDpath = Environment.getExternalStorageDirectory().getAbsolutePath();  
		    StatFs stat = new StatFs(SDpath);  
		    long blockSize = stat.getBlockSize();  
		    long blockCount = stat.getAvailableBlocks();
		 
		return blockSize*blockCount;
	}
	
	@Override
	public void deleteFile(String localFilePath, ItemType itemType) {
		String folder = mPathManager.getFolder(mBackupName, itemType);
		// Targets the same ".bkp" path as orginToCache; if the file does not exist, nothing
		// happens and no error is raised.
		String path = folder + "/" + localFilePath +".bkp";
		new File(path).delete();
	}

}
