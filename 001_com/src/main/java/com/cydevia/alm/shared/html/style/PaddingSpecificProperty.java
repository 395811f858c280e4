package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;

/**
 * Padding of one side, or of all sides for the plain "padding" property.
 */
public class PaddingSpecificProperty {

    @NotNull
    protected final HtmlStyleProxy proxy;
    @NotNull
    private final String name;
    @NotNull
    private final String displayName;

    public PaddingSpecificProperty(@NotNull HtmlStyleProxy proxy) {
        this.name = "padding";
        this.displayName = "padding";
        this.proxy = proxy;
    }

    /**
     * A suffix of "Left" gives the name "paddingLeft" and the display name "padding-left".
     */
    public PaddingSpecificProperty(@NotNull String suffix, @NotNull HtmlStyleProxy proxy) {
        this.name = "padding" + suffix;
        this.displayName = "padding-" + suffix.toLowerCase();
        this.proxy = proxy;
    }

    @NotNull
    public LengthProperty getLength() {
        return new LengthProperty(name, displayName, proxy);
    }
}
