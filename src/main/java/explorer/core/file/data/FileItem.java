package explorer.core.file.data;

/**
 * One file of the file explorer screens.
 */
public class FileItem {
    public String name;
    public String path;
    public long size;
    /** The media store id; 0 until it is looked up, -1 when the media store does not know the file;
     * the sender hands it on as the file's id. */
    public long mediaId;
    /** The owning app's uid, for installed apps; the sender hands it on as the app's id. */
    public int uid;
    public boolean isDir;
    public boolean selected;
}
