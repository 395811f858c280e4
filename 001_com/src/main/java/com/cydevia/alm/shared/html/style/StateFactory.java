package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the keyword value of one style property and names the property.
 */
public interface StateFactory<T extends PropertyState> {

    /**
     * The state for a CSS value, or null for a blank or unknown value.
     */
    @Nullable
    T parseState(@Nullable String value);

    /**
     * camelCase name of the property, e.g. "textAlign".
     */
    @NotNull
    String getName();

    /**
     * CSS name of the property, e.g. "text-align".
     */
    @NotNull
    String getDisplayName();

    @NotNull
    Class<T> getStateClass();
}
