package explorer.core.file.data;

/**
 * A folder holding media files: a group of FileExpandAdapter.
 */
public class FileFolder {
    private String path;
    private String firstFilePath;
    private int count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFirstFilePath(String firstFilePath) {
        this.firstFilePath = firstFilePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
