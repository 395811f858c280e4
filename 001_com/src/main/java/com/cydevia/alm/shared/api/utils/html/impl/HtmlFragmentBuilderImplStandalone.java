/*
 * Lets a fragment be built from just a UiContext and a target. Its Consumer collects the emitted
 * HTML in its own StringBuilder, and its Factory creates further builders from the context, bound
 * to the same target. toString returns the collected HTML. Before finished() it rebuilds from the
 * current content on each call.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlFragmentBuilderImplStandalone extends HtmlFragmentBuilderImpl<HtmlFragmentBuilderImplStandalone.Consumer> {

    static class Consumer implements HtmlBuilderConsumer {

        @NotNull
        private final UiContext context;

        @NotNull
        private final InternalHtmlBuilderTarget target;

        /**
         * Not final, so toString can swap in a fresh buffer before rebuilding.
         */
        @NotNull
        private StringBuilder builder;

        public Consumer(@NotNull UiContext context, @NotNull InternalHtmlBuilderTarget target) {
            super();
            this.builder = new StringBuilder();
            this.context = context;
            this.target = target;
        }

        @Override
        @NotNull
        public InternalHtmlBuilderTarget target() {
            return this.target;
        }

        @Override
        public void appendHTML(@Nullable String html) {
            this.builder.append(html);
        }

        @SuppressWarnings("null")
        @Override
        @NotNull
        public UiContext getContext() {
            return this.context;
        }

    }

    private static class Factory implements HtmlBuilderFactory {

        @NotNull
        private final UiContext context;

        @NotNull
        private final HtmlBuilderTarget target;

        public Factory(@NotNull UiContext context, @NotNull HtmlBuilderTarget target) {
            super();
            this.context = context;
            this.target = target;
        }

        @SuppressWarnings("null")
        @Override
        @NotNull
        public HtmlBuilder createNewBuilder() {
            // New builders get the same target as this fragment, so they render with the same
            // escaping rules.
            return this.context.createHtmlBuilderFor().target(this.target);
        }

        @SuppressWarnings("null")
        @Override
        @NotNull
        public HtmlFragmentBuilder createNewFragmentBuilder() {
            return this.context.createHtmlFragmentBuilderFor().target(this.target);
        }

    }

    public HtmlFragmentBuilderImplStandalone(@NotNull UiContext context, @NotNull InternalHtmlBuilderTarget target) {
        // The consumer and the factory share the same context and target.
        super(new Consumer(context, target), new Factory(context, target));
    }

    @SuppressWarnings("null")
    @Override
    public String toString() {
        // The buffer is reset before build, so toString twice returns the current content once
        // rather than doubled. After finished, the text that finished produced is returned
        // unchanged.
        if (!isFinished()) {
            this.consumer.builder = new StringBuilder();
            build();
        }
        return this.consumer.builder.toString();
    }
}
