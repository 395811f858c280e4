package com.cydevia.alm.shared.html.style;

/**
 * The style properties the rich text model knows. Extractable ones describe how text looks and
 * can move between an element and its children.
 */
public enum HtmlStyleEnum {
    BACKGROUND_COLOR(true),
    COLOR(true),
    FONT_FAMILY(true),
    FONT_SIZE(true),
    FONT_STYLE(true),
    FONT_WEIGHT(true),
    TEXT_DECORATION(true),
    LINE_HEIGHT(false),
    TEXT_ALIGN(false),
    VERTICAL_ALIGN(false),
    DISPLAY(false),
    WIDTH(false),
    HEIGHT(false),
    MARGIN_LEFT(false),
    MARGIN_RIGHT(false),
    BORDER(false),
    BORDER_TOP(false),
    BORDER_BOTTOM(false),
    BORDER_RIGHT(false),
    BORDER_LEFT(false),
    PADDING(false),
    EMPTY_CELLS(false),
    BORDER_COLLAPSE(false),
    PAGE_BREAK_INSIDE(false);

    private final boolean extractable;

    HtmlStyleEnum(boolean extractable) {
        this.extractable = extractable;
    }

    public boolean isExtractable() {
        return extractable;
    }
}
