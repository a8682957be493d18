package com.galvador.syncdroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does the backup, restore, delete, schedule and repo-sync work that the screens ask for with the
 * "action" extra.
 */
public class LocalBackupService extends Service {

    /**
     * A media file's path and its MD5, as a backup records them.
     */
    public static class FileRecord {
        public String path;
        public String md5;

        public void clear() {
            path = null;
            md5 = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
