/*
 * Builds the backup folder and info-file paths for each data category under a root returned by
 * getRootPath, which subclasses override to move the whole tree. Every path is root + "/" +
 * identifier + "/" + category folder, and each info path adds the name from getInfoFileName inside
 * that folder. getPathForType and getInfoPathForType pick a category by an integer flag.
 * getPathForItem converts a BackupStorage.ItemType into that flag first, except packages, which go
 * straight to getPackagePath.
 */
package com.galvador.syncdroid.backuppath;

import junit.framework.Assert;

import com.galvador.syncdroid.backup.BackupStorage;

/**
 * 备份路径管理，这里暴露出获取路径的方法。
 */
public class BackupPaths {
    private static BackupPaths instance = new BackupPaths();

    /**
     * Protected so subclasses such as the Dropbox variants can extend it and supply their own
     * root.
     */
    protected BackupPaths() {
    }

    //获取根路径
    public String getRootPath() {
        // The empty root makes base-class paths start at "/", e.g. getSmsPath("abc") gives
        // "/abc/Sms".
        return "";
    }

    //获取包根据路径
    public String getPackagePath(String identifier) {
        // Package backups sit directly in the identifier folder, with no category subfolder.
        String p = getRootPath();
        return p + "/" + identifier;
    }


    public String getSmsPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Sms";
    }

    public String getSmsInfoPath(String identifier) {
        String p = getRootPath();
        // With the empty base root, getSmsInfoPath("abc") yields "/abc/Sms/backupinfo.xml"; a
        // subclass root of "/Dropbox" gives "/Dropbox/abc/Sms/backupinfo.xml".
        return p + "/" + identifier + "/Sms/" + getInfoFileName();
    }

    public String getBookmarkPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Bookmark";
    }

    public String getBookmarkInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Bookmark/" + getInfoFileName();
    }

    public String getCallLogPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/CallHistory";
    }

    public String getCallLogInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/CallHistory/" + getInfoFileName();
    }

    public String getContactsPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Contacts";
    }

    public String getContactsInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Contacts/" + getInfoFileName();
    }

    public String getAudioPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Audio";
    }

    public String getAudioInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Audio/" + getInfoFileName();
    }

    public String getVideoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Video";
    }

    public String getVideoInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Video/"+getInfoFileName();
    }

    public String getDcimPhotoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/DCIMPhoto";
    }

    public String getDcimPhotoInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/DCIMPhoto/"+getInfoFileName();
    }

    public String getPhotoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Photo";
    }

    /**
     * Every info path, including getInfoPath, uses this name, so overriding it renames all of them
     * at once.
     */
    public String getInfoFileName() {
        return "backupinfo.xml";
    }

    public String getPhotoInfoPath(String identifier) {
        String p = getRootPath();
        return p + "/" + identifier + "/Photo/" + getInfoFileName();
    }

    public String getInfoPath(String identifier) {
        String p = getRootPath();
        // Info file for the identifier as a whole, stored beside the category folders rather than
        // inside one.
        return p + "/" + identifier + "/" + getInfoFileName();
    }

    /**
     * 根据类型标志位，获取该类型备份路径
     */
    public String getPathForType(String identifier, int type) {

        // Flags are distinct powers of two: 1 Sms, 2 Bookmark, 4 CallHistory, 8 Contacts, 16
        // Photo, 32 Audio, 64 Video, 128 DCIMPhoto; only a single flag matches, so a combined
        // value such as 3 falls through.
        if (type == 1) {
            return getSmsPath(identifier);
        } else if (type == 2) {
            return getBookmarkPath(identifier);
        } else if (type == 4) {
            return getCallLogPath(identifier);
        } else if (type == 8) {
            return getContactsPath(identifier);
        } else if (type == 32) {
            return getAudioPath(identifier);
        } else if (type == 16) {
            return getPhotoPath(identifier);
        }
        else if(type == 128) {
            return getDcimPhotoPath(identifier);
        }
        else if(type == 64) {
            return getVideoPath(identifier);
        }

        // Any other value reaches this junit assertion, which throws AssertionFailedError, so the
        // caller gets an exception instead of the empty string.
        Assert.assertNotNull(null);
        return "";
    }

    public String getPathForItem(String identifier, BackupStorage.ItemType item) {
        // Starts as 1 so any item type without its own case below resolves to the Sms folder.
        int type = 1;
        switch (item) {
            case IT_BOOKMARK:
                type = 2;
                break;
            case IT_CALLLOG:
                type = 4;
                break;
            case IT_CONTACT:
                type = 8;
                break;
            case IT_AUDIO:
                type = 32;
                break;
            case IT_PHOTO:
                type = 16;
                break;
            case IT_VIDEO:
                type = 64;
                break;
            case IT_PHOTO_DCIM:
                type = 128;
                break;
            case IT_PACKAGE:
                // Packages have no type flag and return directly, skipping getPathForType.
                return getPackagePath(identifier);
            default:
                break;
        }
        // Example: IT_VIDEO sets 64, which getPathForType maps to root + "/" + identifier +
        // "/Video".
        return getPathForType(identifier, type);
    }

    public String getInfoPathForType(String identifier, int type) {
        // Same flag table as getPathForType, returning the info file inside the chosen folder; no
        // flag here covers packages.
        if (type == 1) {
            return getSmsInfoPath(identifier);
        } else if (type == 2) {
            return getBookmarkInfoPath(identifier);
        } else if (type == 4) {
            return getCallLogInfoPath(identifier);
        } else if (type == 8) {
            return getContactsInfoPath(identifier);
        } else if (type == 32) {
            return getAudioInfoPath(identifier);
        } else if (type == 16) {
            return getPhotoInfoPath(identifier);
        } else if(type == 128) {
            return getDcimPhotoInfoPath(identifier);
        }
        else if(type == 64) {
            return getVideoInfoPath(identifier);
        }
        // Unmatched flags throw through the assertion, as in getPathForType.
        Assert.assertNotNull(null);
        return "";
    }

}
