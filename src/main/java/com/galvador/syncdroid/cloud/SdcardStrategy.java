/*
 * Keeps backups on local storage rather than a remote service: uploadFile and downloadFile do
 * nothing and report success, while orginToCache and cacheToOrgin copy a file between its original
 * path and a ".bkp" copy inside the per-type folder that mPathManager returns for the current
 * backup name. Every folder lookup passes mBackupName, so setBackupName has to be called before
 * the copy, delete and lookup methods for paths to land under the intended backup. Package
 * bookkeeping goes to the BackupNameTracker singleton, not to files, and free space is read from
 * the backup storage path with StatFs.
 */
package com.galvador.syncdroid.cloud;

import android.os.StatFs;
import android.util.Log;

import com.galvador.syncdroid.DownloadProgressListener;
import com.galvador.syncdroid.LogUtil;
import com.galvador.syncdroid.BackupNameTracker;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.pathMgr.PathManager;
import com.galvador.syncdroid.pathMgr.SpPathManager;

import java.io.File;

public class SdcardStrategy implements CloudStrategy {
	private static final String TAG = SdcardStrategy.class.getSimpleName();
	/**
	 * Read on every path lookup, so a later setBackupName call redirects all following copies and
	 * deletes.
	 */
	protected String mBackupName = "";
	protected PathManager mPathManager;
	
	public SdcardStrategy(){
		// The path manager is fetched once here; getRemaininigAmount looks the singleton up again
		// instead of using this field.
		mPathManager = SpPathManager.getInstance_2();
	}
	@Override
	public void setBackupName(String backupName) {
		mBackupName = backupName;
	}

	@Override
	public boolean isStrategyValide() {
		return true;
	}

	/**
	 * Maps each item type to its index XML path for the current backup name; any type not listed
	 * in the switch yields null.
	 */
	public String getLocalXmlFilePath(ItemType type){
		String back = null;
		switch(type){
		case IT_BOOKMARK: back = mPathManager.getBookmarkXmlPath(mBackupName);break;
		case IT_CALLLOG: back = mPathManager.getCallLogXmlPath(mBackupName);break;
		case IT_SMS: back = mPathManager.getSmsXmlPath(mBackupName);break;
		case IT_CONTACT: back = mPathManager.getContactsXmlPath(mBackupName);break;
		case IT_AUDIO: back = mPathManager.getAudioXmlPath(mBackupName);break;
		case IT_PHOTO: back = mPathManager.getPhotoXmlPath(mBackupName);break;
		case IT_PHOTO_DCIM:back = mPathManager.getDCIMPhotoXmlPath(mBackupName);break;
		case IT_VIDEO: back = mPathManager.getVideoXmlPath(mBackupName);break;
		case IT_PACKAGE: back = mPathManager.getPackageXml(mBackupName);break;
		default:break;
		}
		return back;
	}
	
	@Override
	public boolean uploadFile(String compFilePath, ItemType type, ProgressListener listener) {
		return true;
	}

	@Override
	public boolean downloadFile(String localFile, ItemType type, DownloadProgressListener listener) {
		return true;
	}

	@Override
	public boolean deleteFolder(ItemType type) {
		// Removes the whole type folder for the current backup name; true is returned whatever the
		// recursive delete achieves.
		String folderPath = mPathManager.getFolder(mBackupName, type);
		FileUtils.deleteRecursively(new File(folderPath));
		return true;
	}

	@Override
	public String[] getPackages() {
		return null;
	}

	@Override
	public boolean orginToCache(String srcFilePathName, ItemType type, FileUtils.CopyCallback listener) {
		//copy origin file to backup file folder
		String parentFolder = mPathManager.getFolder(mBackupName, type);
		// The full source path is appended under the type folder, so the original directory tree
		// is mirrored: folder "F" and source "/sdcard/a.mp3" give "F//sdcard/a.mp3.bkp", which
		// java.io.File reads as "F/sdcard/a.mp3.bkp".
		String dstPathName = parentFolder + "/" + srcFilePathName + ".bkp";
		
		File fileDst = new File(dstPathName);
		// The mirrored path nests subfolders below the type folder, so they are created before
		// copying.
		fileDst.getParentFile().mkdirs();
	
		Log.v(TAG, "[orginToCache] src:" + srcFilePathName);
		Log.v(TAG, "dst:" + fileDst.getAbsolutePath());
		
		boolean copyResult = FileUtils.copyFile(new File(srcFilePathName), fileDst, listener);
		if(false == copyResult){
			LogUtil.getGlobalHandle().i(TAG, "failed to copy file");
			return false;
		}
		else{
		    Log.v(TAG, "[orginToCache] success");
		    // The copy takes the source's modification time so both files carry the same
		    // timestamp.
		    fileDst.setLastModified(new File(srcFilePathName).lastModified());
		    return true;
		}
	}

	@Override
	public boolean cacheToOrgin(String DstPathName, ItemType type, FileUtils.CopyCallback listener) {
		String parentFolder = mPathManager.getFolder(mBackupName, type);
		// Rebuilds the same mirrored ".bkp" path that orginToCache wrote, so restoring works only
		// with the backup name and type used when caching.
		String srcFilePathName = parentFolder + "/" + DstPathName + ".bkp";
		
		File fileSrc = new File(srcFilePathName);
		// With no cached copy, false is returned before any destination folder is created.
		if(!fileSrc.exists()){
			return false;
		}
		File fileDst = new File(DstPathName);
		fileDst.getParentFile().mkdirs();
	
		LogUtil.getGlobalHandle().v(TAG, "[cacheToOrgin] " + "src:" + fileSrc.getAbsolutePath() + "  dst:" + fileDst.getAbsolutePath());
		
		boolean copyResult = FileUtils.copyFile(fileSrc, fileDst, listener);
		if(false == copyResult){
			LogUtil.getGlobalHandle().i(TAG, "failed to copy file");
			return false;
		}
		else{
			fileDst.setLastModified(fileSrc.lastModified());
			return true;
		}
	}

	@Override
	public void cacheAddPackage(String soucrePkgName) {
		//add to package container
		BackupNameTracker.getInstance().addName(soucrePkgName);
	}

	@Override
	public void cacheDelPackage(String packageName) {
		
		//delete from package container
		BackupNameTracker.getInstance().removeName(packageName);
	}

	@Override
	public boolean cacheExistPackage(String packageName) {
		//find from package container
		return BackupNameTracker.getInstance().hasName(packageName);
	}

	@Override
	public void onBackupFailed() {
		// Only the IT_PACKAGE folder of the current backup is deleted; the folders of other types
		// are left in place.
		FileUtils.deleteRecursively(new File(mPathManager.getFolder(mBackupName, ItemType.IT_PACKAGE)));
	}

	@Override
	public long getRemaininigAmount() {
		String sdcardPath = SpPathManager.getInstance_2().getBackupSdcardPath();
		
		StatFs statFs = new StatFs(sdcardPath);
        long blocksize = statFs.getBlockSize();
        long blockcount = statFs.getAvailableBlocks();
        // Free bytes are available blocks times block size, both long: 1000 blocks of 4096 bytes
        // give 4,096,000.
        return blockcount * blocksize;
	}

	@Override
	public void deleteFile(String nodeId, ItemType type) {
		// Uses the same "<folder>/<id>.bkp" scheme as the cache copies; the result of delete is
		// not checked.
		String filePath = mPathManager.getFolder(mBackupName, type) + "/" + nodeId + ".bkp";
		(new File(filePath)).delete();
	}

}
