/*
 * Builds inline CSS strings for tables and field rows by joining small private fragments into
 * public variants with or without nowrap, a bottom border and a fixed height. Instance getters
 * expose the same fragments so that a subclass can replace one part, and getTableCell joins them
 * again. Static fields initialize in textual order, so each fragment must be declared above the
 * composite that uses it.
 */
package com.cydevia.portal.shared;

public class Styles {
    public static String TABLE_HEADER_WRAP_STYLE = "color:#757575;font-weight:normal;border-bottom:1px solid #d5d6da;height:28px;padding-right:4px;padding-left:4px;vertical-align:middle;text-align:left;";
    private static String TABLE_NOWRAP = "white-space:nowrap;";
    public static String TABLE_HEADER_STYLE = TABLE_NOWRAP + TABLE_HEADER_WRAP_STYLE;

    private static String TABLE_CELL_HEIGHT = "height:32px;vertical-align:middle;";
    private static String TABLE_CELL_PADDING_LEFT = "padding-left:4px;";
    private static String TABLE_CELL_PADDING_RIGHT = "padding-right:4px;";
    private static String TABLE_BORDER = "border-bottom:1px solid #D2D7DA;";
    public static String TABLE_CELL_NO_BORDER_STYLE = TABLE_CELL_PADDING_LEFT + TABLE_CELL_PADDING_RIGHT + TABLE_CELL_HEIGHT;
    public static String TABLE_CELL_WRAP_STYLE = TABLE_BORDER + TABLE_CELL_NO_BORDER_STYLE;
    /**
     * Expands to nowrap, then the border, left padding, right padding and the 32px height with
     * middle alignment.
     */
    public static String TABLE_CELL_STYLE = TABLE_NOWRAP + TABLE_CELL_WRAP_STYLE;

    /**
     * Has the same padding as the cell style but only middle vertical alignment and no height, so
     * rows size to their content.
     */
    public static String TABLE_CELL_NO_BORDER_STYLE_NO_HEIGHT = TABLE_CELL_PADDING_LEFT + TABLE_CELL_PADDING_RIGHT + "vertical-align:middle;";
    public static String TABLE_CELL_WRAP_STYLE_NO_HEIGHT = TABLE_BORDER + TABLE_CELL_NO_BORDER_STYLE_NO_HEIGHT;
    public static String TABLE_CELL_STYLE_NO_HEIGHT = TABLE_NOWRAP + TABLE_CELL_WRAP_STYLE_NO_HEIGHT;

    public static String FONT_STYLE = "";

    private static String STYLE_COMMON_DATA_ROW = "padding:6px;padding-top:8px;padding-bottom:8px;";

    public static String FIELD_NAME_STYLE = STYLE_COMMON_DATA_ROW + "border-bottom:1px solid #e9e9e9;background-color:#f5f5f5;vertical-align:top;" + "white-space:nowrap";
    public static String FIELD_DATA_STYLE = STYLE_COMMON_DATA_ROW + "border-bottom:1px solid #f5f5f5;";

    /**
     * Both title styles share the common row padding and differ only in background colour.
     */
    public static String TITLE_DATA_STYLE = STYLE_COMMON_DATA_ROW + "background-color:#E1F0FF;white-space:nowrap;";
    public static String TITLE_HIGHLIGHTED_DATA_STYLE = STYLE_COMMON_DATA_ROW + "background-color:#ffeb8f;white-space:nowrap;";

    protected String getWrapStyle() {
        return TABLE_NOWRAP;
    }

    protected String getPaddingLeftStyle() {
        return TABLE_CELL_PADDING_LEFT;
    }

    protected String getPaddingRightStyle() {
        return TABLE_CELL_PADDING_RIGHT;
    }

    protected String getHeight() {
        return TABLE_CELL_HEIGHT;
    }

    protected String getBorderStyle() {
        return TABLE_BORDER;
    }

    public String getTableCell() {

        // With the default getters this gives the same text as TABLE_CELL_STYLE, since the
        // fragments are joined in the same order; overriding one getter changes only that part.
        return getWrapStyle() + getBorderStyle() + getPaddingLeftStyle() + getPaddingRightStyle() + getHeight();

    }
}
