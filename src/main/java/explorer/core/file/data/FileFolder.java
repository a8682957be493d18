package explorer.core.file.data;

/**
 * A folder holding media files: a group of FileExpandAdapter.
 */
public class FileFolder {
    private String path;
    private int count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Nothing reads a folder's first file back, so it is not kept. */
    public void setFirstFilePath(String firstFilePath) {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
