/*
 * Roots the backup layout at "/Syncdroid/backup" under a storage path that callers can change; by
 * default it is the external storage directory read when the singleton is created.
 */
package com.galvador.syncdroid.pathMgr;

import android.os.Environment;
import android.util.Log;

/**
 * 与备份文件夹结构相关的管理类
 *
 */
public class SpPathManager extends PathManager {
	private static final String RootPathRelative = "/Syncdroid/backup";
	private static final String TAG = SpPathManager.class.getSimpleName();
    private static SpPathManager mgr = new SpPathManager();
    
    private String mSdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    protected SpPathManager(){
    	
    }
    
    /**
     * Hides the base getInstance, so calls made through this class return this class's singleton,
     * typed as PathManager.
     */
    public static PathManager getInstance(){
        return getInstance_2();
    }
    
    public static SpPathManager getInstance_2(){
        return mgr;
    }
    
    public void setBackupSdcardPath(String newPath){
    	Log.i(TAG, "new sdcard path=" + newPath);
    	// Takes effect on the next getRootPath call, because the root is rebuilt from this field
    	// each time.
    	mSdcardPath = newPath;
    }
    
    public String getBackupSdcardPath(){
    	return mSdcardPath;
    }
    
    public String getRootPath(){
    	return mSdcardPath + RootPathRelative;
    }
}
