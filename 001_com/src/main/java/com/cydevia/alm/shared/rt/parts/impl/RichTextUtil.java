package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public class RichTextUtil {

    /**
     * Wrap this method when rendering partial content or a new part. When
     * rendering a whole document use {@link RichTextRenderable}
     * 
     * @param context
     *            rendering context
     * @param part
     *            to be rendered
     * @return HTML of the whole part
     */
    @NotNull
    public static String renderPart(@NotNull RichTextRenderingContext context, @NotNull CommonRichTextPart part) {
        // The builder comes from the render target, so the same part can produce different markup
        // for different targets.
        HtmlBuilder builder = context.getRenderTarget().selectBuilderTarget(context.getUiContext().createHtmlBuilderFor());
        // An insertion level of -1 marks a render outside a document position.
        part.render(builder, context, -1);
        return builder.toString();
    }

    /**
     * Wrap this method when rendering partial content or a new part. When
     * rendering a whole document use {@link RichTextRenderable}
     * 
     * @param context
     *            rendering context
     * @param renderable
     *            object that knows how to render itself
     * @return HTML of the whole part
     */
    @NotNull
    public static String renderFragment(@NotNull RichTextRenderingContext context,
            @NotNull RichTextRenderable<HtmlContentBuilder> renderable) {
        HtmlBuilder builder = context.getRenderTarget().selectBuilderTarget(context.getUiContext().createHtmlBuilderFor());
        // The fragment must be finished before toString, or its content may not be in the output.
        HtmlFragmentBuilder fragmentbuilder = builder.appendFragment();
        renderable.render(fragmentbuilder, context);
        fragmentbuilder.finished();
        return builder.toString();
    }

}
