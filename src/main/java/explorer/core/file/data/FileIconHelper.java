/*
 * Looks up a file's media store id and picks its row icon by file type, both following
 * DataScanner's category rules.
 */
package explorer.core.file.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.galvador.syncdroid.R;

/**
 * Media store ids and row icons of files.
 */
public class FileIconHelper {
    private Context context;

    public FileIconHelper(Context context) {
        this.context = context;
    }

    /** The media store id of the file, or -1 when the media store does not hold it. */
    public long queryId(DataScanner.DataCategory category, String path) {
        long id = -1;
        // Matches the exact path in the category's table; categories without a table of their own
        // are searched in the pictures table.
        Cursor cursor = context.getContentResolver().query(DataScanner.contentUri(category), new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            // Only the first matching row is used; a null cursor or an empty result leaves the id
            // at -1.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /** The icon of the file's category. */
    public void setIcon(ImageView view, FileItem item) {
        switch (DataScanner.categoryOf(item.path)) {
            case Apk:
                view.setImageResource(R.drawable.icon_app);
                break;
            case Picture:
                view.setImageResource(R.drawable.icon_photo);
                break;
            case Music:
                view.setImageResource(R.drawable.icon_audio);
                break;
            case Video:
                view.setImageResource(R.drawable.icon_video);
                break;
            default:
                // Documents, archives and unknown types get no image; clearing it stops a recycled
                // row from keeping its previous file's icon.
                view.setImageDrawable(null);
                break;
        }
    }
}
