/*
 * Represents a color style property. Its name-taking constructors let it stand for other color
 * keys too, such as the ones BorderSpecificProperty.getColor builds.
 */
package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Color extends ColorProperty {
    public static final String NAME = "color";
    public static final String DISPLAY_NAME = "color";

    public Color(@NotNull HtmlStyleProxy proxy) {
        super(NAME, DISPLAY_NAME, proxy);
    }
    
    public Color(@NotNull String name, @NotNull String displayName, @NotNull HtmlStyleProxy proxy) {
        super(name, displayName, proxy);
    }
    
    private Color(@NotNull String name, @NotNull String displayName, @Nullable String value) {
        super(name, displayName, value);
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        // The copy keeps this instance's name, display name and current value, but has no proxy.
        return new Color(name, displayName, getValue());
    }
}
