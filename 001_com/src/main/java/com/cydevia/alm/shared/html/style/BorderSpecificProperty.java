/*
 * Holds the name pair for the whole border or for one side. It creates typed width, style, color
 * and value properties, which all work through the same proxy.
 */
package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;

public class BorderSpecificProperty {
    @NotNull
    protected HtmlStyleProxy proxy;
    @NotNull
    private String name;
    @NotNull
    private String displayName;

    public BorderSpecificProperty(@NotNull HtmlStyleProxy proxy) {
        name = "border";
        displayName = "border";
        this.proxy = proxy;
    }

    public BorderSpecificProperty(@NotNull String suffix, @NotNull HtmlStyleProxy proxy) {
        name = "border" + suffix;
        // Only the display name is lowercased, so "Right" becomes "borderRight" and
        // "border-right".
        displayName = "border-" + suffix.toLowerCase();
        this.proxy = proxy;
    }

    @NotNull
    public StringProperty getValue() {
        return new StringProperty(name, displayName, proxy);
    }

    @NotNull
    public LengthProperty getWidth() {
        // The suffix is appended to the camelCase name for both names. For side "Top" this gives
        // "borderTop-width" as both name and display name.
        return new LengthProperty(name + "-width", name + "-width", proxy);
    }

    @NotNull
    public StringProperty getStyle() {
        return new StringProperty(name + "-style", name + "-style", proxy);
    }

    @NotNull
    public Color getColor() {
        return new Color(name + "-color", name + "-color", proxy);
    }
}
