/*
 * Holds three ints assigned in a static block. Since none is a constant variable, none can serve
 * as a switch case label.
 */
package app.ui.widget;

public final class StringIds {
    public static final int hintStringId;
    public static final int labelStringId;
    public static final int messageStringId;

    static {
        hintStringId = 2131624198;
        labelStringId = 2131624058;
        messageStringId = 2131624210;
    }
}
