/*
 * Holds three ints set in a static block. primaryStyleId equals the first entry of
 * AttributeIds.attrsSearch, and the other two values appear in attrsItem.
 */
package app.ui.core;

public final class ThemeStyleIds {
    public static final int primaryStyleId;
    public static final int secondaryStyleId;
    public static final int tertiaryStyleId;

    static {
        primaryStyleId = 2130903094;
        secondaryStyleId = 2130903120;
        tertiaryStyleId = 2130903122;
    }
}
