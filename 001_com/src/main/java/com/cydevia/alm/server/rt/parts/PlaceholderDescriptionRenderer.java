/*
 * Describes a placeholder part that gathers data from description nodes through matches, reports
 * it through hasData, and renders it.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

public interface PlaceholderDescriptionRenderer {

    void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context);

    void matches(@NotNull HtmlNode node);

    boolean hasData();
}
