/*
 * Fluent options for rendering a model object as HTML. Each with... method returns T, the concrete
 * renderer type, so chained calls keep that subtype's own methods available. htmlFor and htmlTo
 * then produce the output, either through a target selector or into a given builder.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public interface Renderer<T extends Renderer> extends BasicRenderer {

    @NotNull
    T withLinks(boolean links);

    @NotNull
    T withLinks();

    @NotNull
    T withIcon(boolean icon);

    T withIcon();

    T withText(boolean text);

    T withText();

    @NotNull
    T withBaselineIcon(boolean icon);

    T withBaselineIcon();

    @Override
    @NotNull
    HtmlBuilderTargetSelector<String> htmlFor();

    @Override
    void htmlTo(@NotNull HtmlContentBuilder builder);

    @NotNull
    T withRevisionIcon(boolean isRevisionIcon);

    @NotNull
    T withRevisionIcon();
}
