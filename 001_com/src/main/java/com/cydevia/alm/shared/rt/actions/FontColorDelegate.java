/*
 * Span delegate for font color: it writes or clears a span's color style, reads it back, and
 * defaults to black.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.style.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FontColorDelegate extends GenericFormattingActionImpl.GenericSpanBasedDelegateAdapter<String> {

    /**
     * Black as a hexadecimal color string.
     */
    public static final String DEFAULT_VALUE = "#000000";

    @NotNull
    @Override
    public HtmlElement updateElement(@NotNull HtmlElement span, @Nullable String value) {
        final Color color = span.getStyle().getColor();
        if (value == null) {
            color.clear();
        } else {
            color.setColor(value);
        }
        return super.updateElement(span, value);
    }

    @Nullable
    @Override
    public String getDefaultValue() {
        return DEFAULT_VALUE;
    }

    @Nullable
    @Override
    public String getValue(@NotNull HtmlElement element) {
        return element.getStyle().getColor().getColor();
    }
}
