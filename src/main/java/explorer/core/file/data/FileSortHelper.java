package explorer.core.file.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists folders first, then files by name, ignoring case; getExcludedPaths names the folders a
 * media scan leaves out (none).
 */
public class FileSortHelper {
    private final List<String> excludedPaths = new ArrayList<String>();

    private final Comparator<FileItem> comparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDir != b.isDir) {
                return a.isDir ? -1 : 1;
            }
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    public Comparator<FileItem> getComparator() {
        return comparator;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }
}
