/*
 * Span-based delegate for background color. A value is written to the element's inline background
 * color, null clears that style, and the adapter's updateElement then completes the update. Reads
 * return the element's current background color.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.style.BackgroundColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BackgroundColorDelegate extends GenericFormattingActionImpl.GenericSpanBasedDelegateAdapter<String> {

    /**
     * White as a hex string, returned by getDefaultValue.
     */
    public static final String DEFAULT_VALUE = "#FFFFFF";

    @Override
    @NotNull
    public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable String value) {
        BackgroundColor backgroundColor = element.getStyle().getBackgroundColor();
        if (value == null) {
            backgroundColor.clear();
        } else {
            backgroundColor.setColor(value);
        }
        return super.updateElement(element, value);
    }

    @Nullable
    @Override
    public String getDefaultValue() {
        return DEFAULT_VALUE;
    }

    @Nullable
    @Override
    public String getValue(@NotNull HtmlElement element) {
        return element.getStyle().getBackgroundColor().getColor();
    }

}
