package com.cydevia.alm.ui.shared;

/**
 * Class is used as a wrapper for different attributes of field renders. Just
 * simple enum actually but very often used so moved to own 'class'.
 */
public enum FieldRenderType {
    IMAGE("image", 1),
    IMGTXT("image-text", 0),
    TXTIMG("text-image", 0),
    SHORT_TEXT("short-text", 3),
    TEXT("text", 2),
    TEXT_DESC("text/description", 2),
    IMGSTXT("image-short-text", 4),
    LINKED_WI_IN_DOC("linked-workitem-in-document", 5),
    /**
     * DEFAULT shares "text" with TEXT, so parsing "text" always returns TEXT because it comes
     * first.
     */
    DEFAULT("text", 2);

    private final String value;
    private final int renderStyle;

    private FieldRenderType(String value, int renderStyle) {
        this.value = value;
        this.renderStyle = renderStyle;
    }

    /**
     * function used to convert from 'feature + topic configuration' to the
     * render type in the tree, basically ignoring surrounding whitespace and
     * checking if it matches the 'known' values.
     */
    public static FieldRenderType getFieldType(String value) {
        if (value == null) {
            return TEXT;
        } else {
            for (FieldRenderType ft : values()) {
                // The value is used as a regular expression, so "/" in "text/description" matches
                // literally; surrounding whitespace is ignored.
                if (value.matches("[\\s]*" + ft.value + "[\\s]*")) {
                    return ft;
                }
            }
        }
        // Unknown strings give null, while a null input gives TEXT.
        return null;

    }

    public String getValue() {
        return value;
    }

    public int getRenderStyle() {
        return renderStyle;
    }

    public static String getUserOptions() {
        return "'image', 'image-text' or 'text'";
    }
}
