/*
 * Holds one int set in a static block, so callers read it at runtime instead of inlining it.
 */
package app.ui.core;

public final class MenuIds {
    public static final int toolbarMenuId;

    static {
        toolbarMenuId = 2131558473;
    }
}
