package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the inline style of one element; property names are camelCase (e.g. "marginLeft").
 */
public interface HtmlStyleProxy {

    @Nullable
    String getProperty(@NotNull String name);

    void setProperty(@NotNull String name, @Nullable String value);

    void clearProperty(@NotNull String name);

    /**
     * Replaces the whole style attribute of the element.
     */
    void setAttributeStyle(@Nullable String style);

    boolean isSomePropertyDefined();
}
