/*
 * Turns a renderer's htmlTo output into a string for a chosen HTML target. It also lets
 * server-side code set an implicit target for each thread, so that toString yields rendered HTML.
 * htmlFor creates a fragment builder for the target, runs this object's htmlTo into it and returns
 * the text. executeWithImplicitBuilderTarget installs a target in a ThreadLocal for the length of
 * a callback and restores the previous target afterwards. toString falls back to Object.toString
 * when no target is set.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.BasicRenderer;
import com.cydevia.alm.shared.api.model.ModelEntityReference;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.AbstractHtmlBuilderTargetSelector;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RendererBase implements BasicRenderer {

    /**
     * Per-thread target read by toString and getTarget. It is marked GwtIncompatible, so it exists
     * only outside GWT client code.
     */
    @GwtIncompatible
    private static ThreadLocal<HtmlBuilderTarget> implicitBuilderTarget = new ThreadLocal<HtmlBuilderTarget>();
    protected final SharedContext                 context;

    public RendererBase(final @NotNull SharedContext context) {
        this.context = context;
    }

    protected final @NotNull SharedLocalization localization() {
        return context.localization();
    }

    @Override
    public final @NotNull HtmlBuilderTargetSelector<String> htmlFor() {
        // Casts context to UiContext, so calling htmlFor on a renderer built with another
        // SharedContext throws ClassCastException.
        return new AbstractHtmlBuilderTargetSelector<String>((UiContext) context) { // NOPMD

            @Override
            public @NotNull String target(final @NotNull HtmlBuilderTarget target) {
                final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().target(target);
                // Calls the outer renderer's overridable htmlTo, so subclass output lands in this
                // fragment builder.
                RendererBase.this.htmlTo(builder);
                return builder.toString();
            }
        };
    }

    /**
     * Writes nothing by default; subclasses override this to emit their HTML.
     */
    @Override
    public void htmlTo(final @NotNull HtmlContentBuilder builder) {
    }

    protected void appendNotAccessible(final @NotNull HtmlContentBuilder builder, final @NotNull ModelEntityReference reference) {
        appendNotAccessible(builder, reference.toPath());
    }

    /**
     * Writes the path as plain text inside an italic span, not as a link.
     */
    public static void appendNotAccessible(final @NotNull HtmlContentBuilder builder, final @NotNull String referencePath) {
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().style("font-style:italic");
        span.append().text(referencePath);
    }

    /**
     * Wraps the call in a helper whose runWithReturn is GwtIncompatible, which keeps the
     * ThreadLocal path out of GWT client code. It returns whatever the callback returns, possibly
     * null.
     */
    @Nullable
    public static <T> T executeWithImplicitBuilderTarget(final @NotNull HtmlBuilderTarget target, final @NotNull RunnableWithResult<T> runnable) {
        return new GwtIncompatibleHelper<Void, T>() {

            @Nullable
            @GwtIncompatible
            @Override
            public T runWithReturn() {
                return executeWithImplicitBuilderTargetImpl(target, runnable);
            }
        }.runWithReturn();
    }

    /**
     * With no implicit target set, this returns Object's default text. Inside
     * executeWithImplicitBuilderTarget it returns rendered HTML, so concatenating a renderer into
     * a string yields markup.
     */
    @GwtIncompatible
    @Override
    public String toString() {
        final HtmlBuilderTarget target = implicitBuilderTarget.get();
        if (target == null) {
            return super.toString();
        }
        return htmlFor().target(target);
    }

    @GwtIncompatible
    @Nullable
    private static <T> T executeWithImplicitBuilderTargetImpl(final @NotNull HtmlBuilderTarget target, final @NotNull RunnableWithResult<T> runnable) {
        // Saves the previous target and restores it in finally, so nested calls and exceptions
        // leave the outer target in place. For example, with target A active and a nested call
        // using B, the thread sees A again once the inner call returns.
        final HtmlBuilderTarget previous = implicitBuilderTarget.get();
        try {
            implicitBuilderTarget.set(target);
            return runnable.run();
        } finally {
            implicitBuilderTarget.set(previous);
        }
    }

    /**
     * Returns the current thread's implicit target, or null outside any
     * executeWithImplicitBuilderTarget call.
     */
    @GwtIncompatible
    @Nullable
    public static HtmlBuilderTarget getTarget() {
        return implicitBuilderTarget.get();
    }

}
