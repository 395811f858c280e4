/*
 * Renders a sequence of renderable elements one after another, with a separator between
 * neighbours. The separator is a comma and space by default, a line break after
 * withNewLineSeparator, or custom text after withSeparator. For each element it gets the element's
 * renderer, copies its own display flags onto it, lets a subclass adjust it through
 * configureRenderer, then has it write into the same builder.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RendererOfIterableImpl<E extends CanRender<? extends Renderer>> extends EmptyRenderer<RendererOfIterable> implements RendererOfIterable {

    @NotNull
    private final Iterable<E> elements;
    @NotNull
    private Separator         separator = new Separator() {

                                            @Override
                                            public void append(@NotNull HtmlContentBuilder builder) {
                                                builder.text(", ");
                                            }
                                        };

    public RendererOfIterableImpl(final @NotNull UiContext context, final @NotNull Iterable<E> elements) {
        super(context);
        this.elements = elements;
    }

    @Override
    public void htmlTo(final @NotNull HtmlContentBuilder builder) {
        // first suppresses the separator before the first element. Three elements a, b and c give
        // "a, b, c" with two separators, and an empty iterable writes nothing.
        boolean first = true;

        for (E element : elements) {
            if (first) {
                first = false;
            } else {
                appendSeparator(builder);
            }

            @SuppressWarnings("rawtypes")
            final EmptyRenderer renderer = (EmptyRenderer) element.render();
            renderer.copyConfigurationFrom(this);
            // Runs after the copy, so a subclass's changes override the flags inherited from this
            // renderer.
            configureRenderer(renderer);
            renderer.htmlTo(builder);
        }
    }

    /**
     * Hook for subclasses to adjust each child renderer; it does nothing by default.
     */
    protected void configureRenderer(final @NotNull EmptyRenderer renderer) {
    }

    private void appendSeparator(final @NotNull HtmlContentBuilder builder) {
        this.separator.append(builder);
    }

    @NotNull
    @Override
    public RendererOfIterable withNewLineSeparator() {
        // Each separator call replaces the previous separator, so the last call wins.
        this.separator = new Separator() {

            @Override
            public void append(@NotNull HtmlContentBuilder builder) {
                builder.tag().br();
            }
        };
        return this;
    }

    @NotNull
    @Override
    public RendererOfIterable withSeparator(@Nullable final String separatorValue) {
        this.separator = new Separator() {

            @Override
            public void append(@NotNull HtmlContentBuilder builder) {
                // When StringUtils.isEmptyTrimmed reports the value empty, nothing is written
                // between elements and they run together.
                if (StringUtils.isEmptyTrimmed(separatorValue)) {
                    return;
                }
                builder.text(separatorValue);
            }
        };
        return this;
    }

    private interface Separator {
        public void append(@NotNull HtmlContentBuilder builder);
    }

}
