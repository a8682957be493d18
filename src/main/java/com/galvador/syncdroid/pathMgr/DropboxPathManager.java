/*
 * Supplies two PathManager subclasses that root the shared backup layout under a Dropbox folder:
 * one inside the app's external files directory, one at a fixed remote path.
 */
package com.galvador.syncdroid.pathMgr;

import android.util.Log;

import com.galvador.syncdroid.SDConstant;

public class DropboxPathManager {
	public static class Cache extends PathManager {
		@Override
		public String getRootPath(){
			String ret = "";
			// With no external directory the root stays empty, so derived paths start at "/".
			if ( null == SDConstant.mainContext.getExternalFilesDir(null) ) {
				Log.w("DropboxPathManager.Cache", "external cache dir is null");
			}else{
				ret = SDConstant.mainContext.getExternalFilesDir(null).getAbsolutePath() + "/Dropbox";
			}
			return ret;
		}
		
		
	}
	
	public static class Remote extends PathManager {
		@Override
		public String getRootPath(){
			return "/Dropbox";
		}
	}
}
