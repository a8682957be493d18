/*
 * Builds the folder layout of a named backup: a root path, then the backup name, then one
 * subfolder per data kind, each holding an XML index named backupinfo.xml. Subclasses override
 * only getRootPath, and every other method concatenates onto it, so the layout stays the same
 * under any root. Callers pick a data kind either by a single-bit integer flag or by a
 * CloudStrategy.ItemType, which the ItemType overload of getFolder maps onto the same flags.
 */
package com.galvador.syncdroid.pathMgr;

import com.galvador.syncdroid.cloud.CloudStrategy;

import junit.framework.Assert;

/**
 * 与备份文件夹结构相关的管理类
 *
 */
public class PathManager {
    /**
     * Shared instance of the base class; its root is empty, so all its paths start with "/"
     * followed by the backup name.
     */
    private static PathManager mInst = new PathManager();
    
    /**
     * Protected so subclasses can call it, while other code reaches the shared instance through
     * getInstance.
     */
    protected PathManager(){
    	
    }
    
    public static PathManager getInstance(){
        return mInst;
    }
    
    /**
     * The base root is empty and subclasses override this to move the whole tree; for example,
     * root "/Dropbox" and backup "b1" make getSmsFolder return "/Dropbox/b1/Sms".
     */
    public String getRootPath(){
    	return "";
    }
    
    public String getXmlFileName()
    {
        return "backupinfo.xml";
    }
    
    public String getPackagePath(String backupName)
    {
        return getRootPath() + "/" + backupName; 
    }
    
    public String getPackageXml(String backupName)
    {
        return getRootPath() + "/" + backupName + "/" + getXmlFileName();
    }
    
    public String getSmsFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Sms";
    }

    public String getSmsXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Sms/" + getXmlFileName();
    }
    
    public String getCallLogFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/CallHistory";
    }
    
    public String getCallLogXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/CallHistory/" + getXmlFileName();
    }
    
    public String getContactsFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Contacts";
    }
    
    public String getContactsXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Contacts/" + getXmlFileName();
    }
    
    public String getBookmarkFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Bookmark";
    }
    
    public String getBookmarkXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Bookmark/" + getXmlFileName();
    }
    
    public String getPhotoFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Photo";
    }
    
    public String getPhotoXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Photo/" + getXmlFileName();
    }
    
    public String getDCIMPhotoFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/DCIMPhoto";
    }
    
    public String getDCIMPhotoXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/DCIMPhoto/" + getXmlFileName();
    }
    
    public String getAudioFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Audio";
    }
    
    public String getAudioXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Audio/" + getXmlFileName();
    }
    
    public String getVideoFolder(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Video";
    }
    
    public String getVideoXmlPath(String backupName)
    {
        return getRootPath() + "/" + backupName + "/Video/" + getXmlFileName();
    }
    
    /**
     * Maps a single flag to its folder: 1 Sms, 2 Bookmark, 4 CallHistory, 8 Contacts, 16 Photo, 32
     * Audio, 64 Video, 128 DCIMPhoto. Flags are compared exactly, so a combined value such as 3
     * matches none of them.
     */
    public String getFolder(String backupName, int opt)
    {
        String path = "";
        
        if( (opt == 1) ){
            path = getSmsFolder(backupName);
        } else if( (opt == 2) ){
            path = getBookmarkFolder(backupName);
        } else if( (opt == 4) ){
            path = getCallLogFolder(backupName);
        } else if( (opt == 8) ){
            path = getContactsFolder(backupName);
        } else if( (opt == 32) ){
            path = getAudioFolder(backupName);
        } else if( (opt == 16) ){
            path = getPhotoFolder(backupName);
        } else if( (opt == 128) ){
            path = getDCIMPhotoFolder(backupName);
        } else if( (opt == 64) ){
            path = getVideoFolder(backupName);
        } else { 
            // Any unmatched flag reaches this assertion, which always throws AssertionFailedError,
            // so the empty initial path is never returned to the caller.
            Assert.assertNotNull(null);
        }
        
        return path;
    }

    /**
     * Translates the item type into the flag that getFolder(String, int) expects. IT_PACKAGE
     * returns the backup's own folder directly, and any type not listed keeps the initial flag 1,
     * which yields the Sms folder.
     */
    public String getFolder(String backupName, CloudStrategy.ItemType xt)
    {
        int opt = 1;
        switch (xt) {
        case IT_SMS:
            opt = 1;
            break;
        case IT_BOOKMARK:
            opt = 2;
            break;
        case IT_CALLLOG:
            opt = 4;
            break;
        case IT_CONTACT:
            opt = 8;
            break;
        case IT_AUDIO:
            opt = 32;
            break;
        case IT_PHOTO:
            opt = 16;
            break;
        case IT_PHOTO_DCIM:
            opt = 128;
            break;
        case IT_VIDEO:
            opt = 64;
            break;
        case IT_PACKAGE:
            return getPackagePath(backupName);
        default:
            break;
        }
        
        return getFolder(backupName, opt);
        
    }    
    
    /**
     * Uses the same flag mapping as getFolder but returns the backupinfo.xml inside the chosen
     * folder. For example, flag 8 with backup "b1" gives root + "/b1/Contacts/backupinfo.xml";
     * unknown flags fail the assertion in the same way.
     */
    public String getXmlPath(String backupName, int opt)
    {
        String path = "";
        
        if( (opt == 1) ){
            path = getSmsXmlPath(backupName);
        } else if( (opt == 2) ){
            path = getBookmarkXmlPath(backupName);
        } else if( (opt == 4) ){
            path = getCallLogXmlPath(backupName);
        } else if( (opt == 8) ){
            path = getContactsXmlPath(backupName);
        } else if( (opt == 32) ){
            path = getAudioXmlPath(backupName);
        } else if( (opt == 16) ){
            path = getPhotoXmlPath(backupName);
        } else if( (opt == 128) ){
            path = getDCIMPhotoXmlPath(backupName);
        } else if( (opt == 64) ){
            path = getVideoXmlPath(backupName);
        } else { 
            Assert.assertNotNull(null);
        }
        
        return path;
    }
    
    
}
