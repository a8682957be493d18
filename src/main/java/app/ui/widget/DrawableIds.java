/*
 * Holds two ints set in a static block, so callers read them at runtime rather than inlining them.
 */
package app.ui.widget;

public final class DrawableIds {
    public static final int dialogIconId;
    public static final int dialogTitleId;

    static {
        dialogIconId = 2131296259;
        dialogTitleId = 2131296261;
    }
}
