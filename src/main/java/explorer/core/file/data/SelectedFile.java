package explorer.core.file.data;

/**
 * An entry of a sending screen's list of chosen files.
 */
public class SelectedFile {
}
