package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Style property whose value is kept as text.
 */
public class StringProperty extends StyleProperty {

    public StringProperty(@NotNull String name, @NotNull String displayName, @NotNull HtmlStyleProxy proxy) {
        super(name, displayName, proxy);
    }

    public StringProperty(@NotNull String name, @NotNull String displayName, @Nullable String value) {
        super(name, displayName, value);
    }

    public void setValue(@Nullable String value) {
        setRawValue(value);
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        return new StringProperty(name, displayName, getValue());
    }
}
