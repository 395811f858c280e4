package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text-decoration property, a list of keywords such as "underline line-through".
 */
public class TextDecorationProperty extends StyleProperty {

    /**
     * NAME is the camel-case key and DISPLAY_NAME the CSS spelling; both go to the superclass
     * unchanged.
     */
    public static final String NAME = "textDecoration";
    public static final String DISPLAY_NAME = "text-decoration";
    private static final String UNDERLINE = "underline";
    private static final String LINE_THROUGH = "line-through";

    public TextDecorationProperty(@NotNull HtmlStyleProxy proxy) {
        super(NAME, DISPLAY_NAME, proxy);
    }

    private TextDecorationProperty(@Nullable String value) {
        super(NAME, DISPLAY_NAME, value);
    }

    public boolean isUnderline() {
        return keywords().contains(UNDERLINE);
    }

    public void setUnderline(boolean underline) {
        set(UNDERLINE, underline);
    }

    public boolean isLineThrough() {
        return keywords().contains(LINE_THROUGH);
    }

    public void setLineThrough(boolean lineThrough) {
        set(LINE_THROUGH, lineThrough);
    }

    @NotNull
    private List<String> keywords() {
        List<String> result = new ArrayList<String>();
        String value = getValue();
        if (value != null) {
            // Trimmed, lower-cased and split on runs of whitespace, so "Underline  LINE-THROUGH"
            // gives [underline, line-through]. "none" is dropped, so "none" reads as no keywords.
            for (String keyword : value.trim().toLowerCase().split("\\s+")) {
                if (!StringUtils.isEmptyTrimmed(keyword) && !"none".equals(keyword)) {
                    result.add(keyword);
                }
            }
        }
        return result;
    }

    private void set(@NotNull String keyword, boolean present) {
        List<String> keywords = keywords();
        // Removing and then adding moves the keyword to the end: "underline overline" with
        // setUnderline(true) becomes "overline underline".
        keywords.remove(keyword);
        if (present) {
            keywords.add(keyword);
        }
        StringBuilder value = new StringBuilder();
        for (String item : keywords) {
            if (value.length() > 0) {
                value.append(' ');
            }
            value.append(item);
        }
        // When no keywords are left, the raw value is the empty string, not "none".
        setRawValue(value.toString());
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        return new TextDecorationProperty(getValue());
    }
}
