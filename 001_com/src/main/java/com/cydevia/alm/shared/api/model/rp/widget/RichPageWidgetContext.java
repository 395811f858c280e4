package com.cydevia.alm.shared.api.model.rp.widget;

import org.jetbrains.annotations.NotNull;

/**
 * resourceUrl turns a widget-relative path into a URL the page can load.
 */
public interface RichPageWidgetContext extends RichPageContext {
    /**
     * Get the URL of resource, typically images, scripts or stylesheet.
     *
     * @param relativePath the relative path to resource
     * @return resource relative URL
     */
    public @NotNull String resourceUrl(@NotNull final String relativePath);
}
