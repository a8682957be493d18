/*
 * Holds one int assigned in a static block, so it is not a compile-time constant and callers read
 * it at runtime.
 */
package app.ui.core;

public final class LayoutIds {
    public static final int mainLayoutId;

    static {
        mainLayoutId = 2131034164;
    }
}
