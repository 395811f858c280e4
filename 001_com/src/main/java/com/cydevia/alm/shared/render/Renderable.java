package com.cydevia.alm.shared.render;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * A renderable html element.
 */
public interface Renderable
{
    /**
     * Append html representing element.
     *
     * @param builder builder to use
     */
    void render (@NotNull HtmlContentBuilder builder);
}
