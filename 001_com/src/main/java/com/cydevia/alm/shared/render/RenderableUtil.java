package com.cydevia.alm.shared.render;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.AbstractHtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenderableUtil
{

    /**
     * Render a single renderable as {@link String}.
     *
     * @param context      the context
     * @param renderable   the Renderable. If null, an empty fragment is rendered. Otherwise
     *                     the renderable is rendered as sole content of a fragment.
     * @return HtmlBuilderTargetSelector for most likely String target,
     *         which's result will be HTML fragment
     */
    @NotNull
    public static HtmlBuilderTargetSelector<String> render (@NotNull final UiContext context, @Nullable final Renderable renderable)
    {
        // Rendering is deferred until a target is chosen, so a renderable that changes before then
        // is rendered in its later state.
        return new AbstractHtmlBuilderTargetSelector<String>(context)
        {
            @Override
            @NotNull
            public String target (@NotNull HtmlBuilderTarget target)
            {
                // The cast assumes the target selector returns an HtmlBuilder; toString on it
                // yields the whole rendered HTML.
                HtmlBuilder htmlBuilder = this.context.createHtmlBuilderFor().target(target);
                
                HtmlFragmentBuilder fragmentBuilder = htmlBuilder.appendFragment();
                if (renderable != null) {
                    renderable.render(fragmentBuilder);
                }
                // The fragment must be finished before the outer builder is read, otherwise its
                // content may not be part of the returned string.
                fragmentBuilder.finished();
                
                return htmlBuilder.toString();
            }
        };
    }

    /**
     * Append html from elements of the iterable.
     *
     * @param builder       the builder
     * @param elements      renderable elements. If null, nothing is appended.
     * @param separatorHtml the html used to separate the rendered html of each element,
     *                      e.g. ", " or "<br/>".
     */
    public static void renderIterable (
            @NotNull HtmlContentBuilder builder,
            @Nullable Iterable<? extends Renderable> elements,
            @NotNull String separatorHtml)
    {
        if (elements == null) {
            return;
        }
        // The separator is written only between elements, so one element gives no separator and an
        // empty iterable appends nothing at all.
        boolean firstElement = true;
        for (Renderable element : elements) {
            if (firstElement) {
                firstElement = false;
            } else {
                builder.html(separatorHtml);
            }
            element.render(builder);
        }
    }

    /**
     * Render elements of iterable from a {@link String} of their rendered html.
     *
     * @param context       the context
     * @param elements      renderable elements. If null, nothing is rendered.
     * @param separatorHtml the html used to separate the rendered html of each element,
     *                      e.g. ", " or "<br/>".
     * @return HtmlBuilderTargetSelector for most likely String target,
     *         which's result will be HTML fragment
     */
    @NotNull
    public static HtmlBuilderTargetSelector<String> renderIterable (
            @NotNull final UiContext context,
            @Nullable final Iterable<? extends Renderable> elements,
            @NotNull final String separatorHtml)
    {
        return new AbstractHtmlBuilderTargetSelector<String>(context)
        {
            @Override
            @NotNull
            public String target (@NotNull HtmlBuilderTarget target)
            {
                // The elements are appended directly to a fragment builder, so the result holds
                // only their HTML and separators, without an enclosing element.
                HtmlFragmentBuilder fragmentBuilder = this.context.createHtmlFragmentBuilderFor().target(target);
                
                RenderableUtil.renderIterable(fragmentBuilder, elements, separatorHtml);
                
                return fragmentBuilder.toString();
            }
        };
    }

}
