// Test stand-in for Android's media scanner, which Robolectric lacks; not that scanner. On
// ACTION_MEDIA_SCANNER_SCAN_FILE it writes the scanned file's row into the media store, as the
// scanner does: images, audio and video into their tables by MIME type, other files into the files
// table. Tests register it with MediaScanner.register(context).
package host;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

/**
 * A scan broadcast for an existing file becomes one media row: the MIME type guessed from its name
 * picks the table, and the row with that _data path is updated, or inserted when none matched, so
 * rescans keep one row per file.
 */
public class MediaScanner extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new MediaScanner(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = new File(intent.getData().getPath());
        if (!file.isFile()) {
            return;
        }
        String name = file.getName();
        String mime = URLConnection.guessContentTypeFromName(name);
        Uri table = MediaStore.Files.getContentUri("external");
        if (mime != null && mime.startsWith("image/")) {
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mime != null && mime.startsWith("audio/")) {
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (mime != null && mime.startsWith("video/")) {
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (context.getContentResolver().update(table, values, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}) == 0) {
            context.getContentResolver().insert(table, values);
        }
    }
}
