/*
 * Places every backup path under the fixed root "/Dropbox", e.g. "/Dropbox/abc/Contacts".
 */
package com.galvador.syncdroid.backuppath;

public class DropboxRootPath extends BackupPaths {

    @Override
    public String getRootPath() {
        return "/Dropbox";
    }
}
