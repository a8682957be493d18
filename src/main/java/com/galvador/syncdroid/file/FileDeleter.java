/*
 * Deletes one regular file by path and returns whether it worked, logging each failing step
 * through AppGlobals. Paths that AppGlobals counts as writable document paths are deleted through
 * their DocumentFile entry, and all others through plain File.delete.
 */
package com.galvador.syncdroid.file;

import android.support.v4.provider.DocumentFile;

import com.galvador.syncdroid.AppGlobals;

import java.io.File;

public class FileDeleter {
public static boolean deleteFile(String path){
        
        // A leading slash is added, so "sdcard/a.txt" becomes "/sdcard/a.txt"; an empty or null
        // path throws here, before the try.
        if(path.charAt(0)!='/')
        	path="/"+path;
        
        boolean ret = false;
        try {
                File file=new File(path);
                // Directories and missing paths are refused here, so a folder is never removed.
                if(file.exists()&&file.isFile()){
                	if(AppGlobals.isWritableDocPath(path)){
                		DocumentFile docfile=AppGlobals.findExistingDocumentFile(file);
                		if(docfile!=null&&docfile.exists()){
                			if(docfile.delete()){
                				ret=true;
                			}else{
                				AppGlobals.writeLog("delete "+path+" failed by docfile.");
                				ret=false;
                			}
                		}else{
                			AppGlobals.writeLog(path+" docfile null or not exist.");
                			// A missing document entry means the file could not be deleted.
                			ret=false;
                		}
                	}else{ 
						if(file.delete()){
							ret=true;
						}else{
							AppGlobals.writeLog("delete "+path+" failed.");
							ret=false;
						} 
                	}
                } else {
                        AppGlobals.writeLog("not exist or not file. "+path);
                        ret=false;
                }               
        } catch(Exception e) {
                AppGlobals.logException(e, null);
        }
        return ret;

}
}
