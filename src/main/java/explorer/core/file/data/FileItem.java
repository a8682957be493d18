package explorer.core.file.data;

/**
 * One file of the file explorer screens.
 */
public class FileItem {
    public String name;
    public String path;
    public long size;
    /** The id a sender hands on for this item. */
    public long id;
    /** The media store id; 0 until it is looked up, -1 when the media store does not know the file. */
    public long mediaId;
    /** The owning app's uid, for installed apps. */
    public int uid;
    public boolean isDir;
    public boolean selected;
}
