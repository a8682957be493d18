package explorer.core.file.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvador.syncdroid.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The categories of the file explorer screens, which files belong to each, and their counts in the
 * media store.
 */
public class DataScanner {

    /** The names are shown and compared as text ("Video"). */
    public enum DataCategory {
        All, Sms, Bookmark, CallLog, Contact, Apk, Picture, Music, Video, Theme, Doc, Zip, Favorite
    }

    public enum DisplayMode {
        SHOW_AS_LIST, SHOW_AS_EXPAND_LIST
    }

    public static class CategoryStats {
        public long count;
    }

    /** The categories with a count on the category page, in its order. */
    public static DataCategory[] CATEGORY_ORDER = {
            DataCategory.Music, DataCategory.Video, DataCategory.Picture, DataCategory.Theme,
            DataCategory.Doc, DataCategory.Zip, DataCategory.Apk, DataCategory.Favorite
    };

    private static HashMap<DataCategory, List<String>> extensions = new HashMap<DataCategory, List<String>>();

    static {
        extensions.put(DataCategory.Picture, Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
        extensions.put(DataCategory.Music, Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "wma", "mid"));
        extensions.put(DataCategory.Video, Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "webm"));
        extensions.put(DataCategory.Apk, Arrays.asList("apk"));
        extensions.put(DataCategory.Doc, Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"));
        extensions.put(DataCategory.Zip, Arrays.asList("zip", "rar", "7z"));
    }

    private Context context;
    private DataCategory category = DataCategory.All;
    private HashMap<DataCategory, CategoryStats> stats = new HashMap<DataCategory, CategoryStats>();
    private FileSortHelper sortHelper = new FileSortHelper();

    public DataScanner(Context context) {
        this.context = context;
        for (DataCategory c : CATEGORY_ORDER) {
            stats.put(c, new CategoryStats());
        }
    }

    public DataCategory getCategory() {
        return category;
    }

    public void setCategory(DataCategory category) {
        this.category = category;
    }

    public int getTitleResId() {
        switch (category) {
            case Sms:
                return R.string.option_sms;
            case Bookmark:
                return R.string.option_bookmark;
            case CallLog:
                return R.string.option_callLog;
            case Contact:
                return R.string.option_contact;
            case Apk:
                return R.string.option_apk;
            case Picture:
                return R.string.option_photo;
            case Music:
                return R.string.option_audio;
            case Video:
                return R.string.option_video;
            default:
                return R.string.option_file;
        }
    }

    /**
     * Counts the files of each category of CATEGORY_ORDER in the media store; Theme and Favorite
     * have no file types and stay at 0.
     */
    public void scan() {
        for (DataCategory c : CATEGORY_ORDER) {
            long count = 0;
            if (extensions.containsKey(c)) {
                Cursor cursor = queryMedia(c, sortHelper.getExcludedPaths());
                count = cursor.getCount();
                cursor.close();
            }
            stats.get(c).count = count;
        }
    }

    public Map<DataCategory, CategoryStats> getCategoryStats() {
        return stats;
    }

    /** Apps are listed one by one; media files are grouped by folder. */
    public static DisplayMode displayModeOf(DataCategory category) {
        return category == DataCategory.Apk ? DisplayMode.SHOW_AS_LIST : DisplayMode.SHOW_AS_EXPAND_LIST;
    }

    /**
     * The media store table of a category. Pictures, music and video have their own tables, apps,
     * documents and archives are in the files table; any other category gives the pictures.
     */
    public static Uri contentUri(DataCategory category) {
        switch (category) {
            case Music:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case Video:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case Apk:
            case Doc:
            case Zip:
                return MediaStore.Files.getContentUri("external");
            default:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * The media store rows (_id, _data) of a category, leaving out files under excludedPaths. In
     * the files table the category's rows are picked by file type.
     */
    public Cursor queryMedia(DataCategory category, List<String> excludedPaths) {
        Uri uri = contentUri(category);
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        switch (category) {
            case Apk:
            case Doc:
            case Zip:
                for (String ext : extensions.get(category)) {
                    selection.append(selection.length() == 0 ? "(" : " OR ").append(MediaStore.MediaColumns.DATA + " LIKE ?");
                    args.add("%." + ext);
                }
                selection.append(")");
                break;
        }
        for (String path : excludedPaths) {
            selection.append(selection.length() == 0 ? "" : " AND ").append(MediaStore.MediaColumns.DATA + " NOT LIKE ?");
            args.add(path + "%");
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        return context.getContentResolver().query(uri, projection,
                selection.length() == 0 ? null : selection.toString(), args.toArray(new String[args.size()]), null);
    }

    /** Accepts the files of the category's types. */
    public FileFilter getFileFilter(final DataCategory category) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && categoryOf(file.getName()) == category;
            }
        };
    }

    public FileSortHelper getSortType() {
        return sortHelper;
    }

    /** The category of a file by its type, All when it belongs to none. */
    public static DataCategory categoryOf(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (Map.Entry<DataCategory, List<String>> entry : extensions.entrySet()) {
            if (entry.getValue().contains(ext)) {
                return entry.getKey();
            }
        }
        return DataCategory.All;
    }
}
