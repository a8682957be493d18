package explorer.core.file.util;

import android.content.Context;
import android.view.ActionMode;

import com.galvador.syncdroid.R;

import java.io.File;

import explorer.core.file.data.AppSettings;
import explorer.core.file.data.FileItem;
import explorer.core.file.data.FileSortHelper;

/**
 * File helpers of the file explorer screens.
 */
public class FileUtils {
    /** Tab indices of the explorer. */
    public static final int DEFAULT_TAB = 0;
    public static final int FILE_TAB = 1;
    /** The receiving phone's TcpServer port. */
    public static final int SERVER_PORT = 8335;

    /** A readable plain file. */
    public static boolean isSupportedFile(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    /** Hidden files count only when the settings show them. */
    public static boolean isVisibleFile(String path) {
        return AppSettings.getInstance().isShowHidden() || !getFileName(path).startsWith(".");
    }

    /**
     * The item for a file, or null for a hidden file while hidden files are not shown. sort is the
     * order of the list the item goes into; the item does not depend on it.
     */
    public static FileItem createFileItem(File file, FileSortHelper sort, boolean showHidden) {
        if (!showHidden && file.getName().startsWith(".")) {
            return null;
        }
        FileItem item = new FileItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.isDir = file.isDirectory();
        item.size = item.isDir ? 0 : file.length();
        return item;
    }

    public static FileItem createFileItemFromPath(String path) {
        return createFileItem(new File(path), null, AppSettings.getInstance().isShowHidden());
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isNormalFile(String path) {
        return new File(path).isFile();
    }

    /** The text after the last '/'. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isStorageMounted() {
        return com.galvador.syncdroid.AppGlobals.isExternalMounted();
    }

    /** Does nothing: these helpers keep no cache, and the counts come from a fresh scan. */
    public static void resetCache() {
    }

    public static void updateActionModeTitle(ActionMode mode, Context context, int selectedCount) {
        if (mode != null) {
            mode.setTitle(context.getString(R.string.totalsizeselectedfile) + ": " + selectedCount);
        }
    }

    public static String formatSize(long size) {
        return com.galvador.syncdroid.FileUtils.formatSize(size);
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatRemainingTime(long seconds) {
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
