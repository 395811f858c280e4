package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;

/**
 * The padding of an element and of each of its sides.
 */
public class PaddingProperty extends PaddingSpecificProperty {

    public PaddingProperty(@NotNull HtmlStyleProxy proxy) {
        super(proxy);
    }

    @NotNull
    public PaddingSpecificProperty top() {
        return new PaddingSpecificProperty("Top", proxy);
    }

    @NotNull
    public PaddingSpecificProperty right() {
        return new PaddingSpecificProperty("Right", proxy);
    }

    @NotNull
    public PaddingSpecificProperty bottom() {
        return new PaddingSpecificProperty("Bottom", proxy);
    }

    @NotNull
    public PaddingSpecificProperty left() {
        return new PaddingSpecificProperty("Left", proxy);
    }
}
