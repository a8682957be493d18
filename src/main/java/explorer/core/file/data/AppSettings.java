package explorer.core.file.data;

/**
 * Settings of the file explorer screens. Hidden files are not shown.
 */
public class AppSettings {
    private static AppSettings instance = new AppSettings();

    private boolean showHidden = false;

    public static AppSettings getInstance() {
        return instance;
    }

    public boolean isShowHidden() {
        return showHidden;
    }
}
