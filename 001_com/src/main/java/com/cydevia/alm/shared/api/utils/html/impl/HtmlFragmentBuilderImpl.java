/*
 * Implements a fragment builder by forwarding every content call to one HtmlContentBuilderImpl
 * that has this object as its parent, so all nested parts share this object's finished flag.
 * finished() sets the flag and then renders the content once; the result is trimmed and passed to
 * consumer.appendHTML. The context comes from the consumer, new builders come from the factory,
 * and the escaping target is the consumer's target. Subclasses can call build() to render without
 * finishing.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlFragmentBuilderImpl< T extends HtmlBuilderConsumer> implements HtmlFragmentBuilder, HtmlPartBuilderParent {

    @NotNull
    protected final T consumer;

    @NotNull
    private final HtmlBuilderFactory factory;

    /**
     * Set once in the constructor and never replaced.
     */
    private HtmlContentBuilderImpl contentBuilder;

    private boolean finished;

    public HtmlFragmentBuilderImpl(@NotNull T consumer, @NotNull HtmlBuilderFactory factory) {
        super();
        ObjectUtils.validateNotNull(consumer, "consumer");
        ObjectUtils.validateNotNull(factory, "factory");
        this.consumer = consumer;
        this.factory = factory;
        // Passing this as parent routes the content builder's checkFinished and context calls back
        // here.
        this.contentBuilder = new HtmlContentBuilderImpl(this, consumer.target());
    }

    @Override
    public final void finished() {
        checkFinished();
        // Once set, every later checked call on this builder or its nested parts throws
        // IllegalStateException.
        this.finished = true;
        build();
    }

    /**
     * Neither checks nor sets finished; each call renders the full content again and passes it to
     * the consumer again.
     */
    protected final void build() {
        FormattedStringBuilder builder = consumer.target().createFormattedStringBuilder();
        this.contentBuilder.append(builder);
        // Only leading and trailing whitespace of the whole fragment is removed; inner whitespace
        // is kept.
        consumer.appendHTML(builder.toString().trim());
    }

    @Override
    public final void checkFinished() {
        if (this.finished) {
            throw new IllegalStateException("Cannot use the builder after the building was finished.");
        }
    }

    /**
     * Package-private so the standalone subclass can tell whether finished() already produced the
     * output.
     */
    boolean isFinished() {
        return this.finished;
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final SharedContext context() {
        return this.consumer.getContext();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlBuilder createNewBuilder() {
        return this.factory.createNewBuilder();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlFragmentBuilder createNewFragmentBuilder() {
        return this.factory.createNewFragmentBuilder();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlBuilderTarget target() {
        return this.consumer.target();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlTagSelector<HtmlTagBuilder> tag() {
        // No finished check here; the content builder and its selector perform it.
        return this.contentBuilder.tag();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlContentBuilder text(@Nullable String value) {
        return this.contentBuilder.text(value);
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public final HtmlContentBuilder textWithFormatting(@Nullable String value) {
        return this.contentBuilder.textWithFormatting(value);
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlContentBuilder javaScript(@Nullable String value) {
        return this.contentBuilder.javaScript(value);
    }

    @SuppressWarnings("null")
    @Override
    @Deprecated
    @NotNull
    public final HtmlContentBuilder html(@Nullable String value) {
        return this.contentBuilder.html(value);
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlContentBuilder nbsp() {
        return this.contentBuilder.nbsp();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public final HtmlDecoratedLabelBuilder decoratedLabel() {
        return this.contentBuilder.decoratedLabel();
    }

}
