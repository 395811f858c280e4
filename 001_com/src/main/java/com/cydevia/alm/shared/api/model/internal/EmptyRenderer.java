/*
 * Base renderer that keeps display options (links, icon, text, revision icon, baseline icon, new
 * window) as protected flags and writes no HTML itself, because it inherits the empty htmlTo of
 * RendererBase. Each fluent setter stores its flag and returns this cast to T, so a subclass that
 * binds T to its own renderer interface can chain calls. copyConfigurationFrom lets a container
 * renderer push its settings onto child renderers before they render. Subclasses read the flags in
 * their own htmlTo.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;

import org.jetbrains.annotations.NotNull;

public class EmptyRenderer<T extends Renderer> extends RendererBase implements Renderer<T> {

    /**
     * Defaults: links, baseline icon and new window are off; icon, text and revision icon are on.
     */
    protected boolean                                                                                                                                                                                                                                                                          withLinks;
    protected boolean                                                                                                                                                                                                                                                                          withIcon         = true;
    protected boolean                                                                                                                                                                                                                                                                          withText         = true;
    protected boolean                                                                                                                                                                                                                                                                          withRevisionIcon = true;
    protected boolean                                                                                                                                                                                                                                                                          withBaselineIcon;
    /**
     * No setter here changes this flag; it changes only through copyConfigurationFrom or through
     * subclasses.
     */
    protected boolean                                                                                                                                                                                                                                                                          inNewWindow;

    public EmptyRenderer(final @NotNull SharedContext context) {
        super(context);
    }

    /**
     * Copies the links, icon, baseline icon and new-window flags from other. The text and revision
     * icon flags keep the receiver's own values.
     */
    public void copyConfigurationFrom(final @NotNull EmptyRenderer other) {
        this.withBaselineIcon = other.withBaselineIcon;
        this.withLinks = other.withLinks;
        this.inNewWindow = other.inNewWindow;
        this.withIcon = other.withIcon;
    }

    /**
     * The unchecked cast to T holds only when the runtime class implements T. Subclasses bind T to
     * their own renderer interface for this reason.
     */
    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public T withLinks(final boolean showLinks) {
        withLinks = showLinks;
        return (T) this;
    }

    @Override
    @NotNull
    public T withLinks() {
        // Each no-argument form delegates to its boolean setter with true, so a subclass that
        // overrides the boolean form changes both forms.
        return withLinks(true);
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public T withIcon(final boolean showIcon) {
        withIcon = showIcon;
        return (T) this;
    }

    @Override
    @NotNull
    public T withIcon() {
        return withIcon(true);
    }

    @Override
    public T withText(final boolean text) {
        withText = text;
        return (T) this;
    }

    @Override
    @NotNull
    public T withText() {
        return withText(true);
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public T withBaselineIcon(final boolean showBaselineIcons) {
        withBaselineIcon = showBaselineIcons;
        return (T) this;
    }

    @Override
    @NotNull
    public T withBaselineIcon() {
        return withBaselineIcon(true);
    }

    /**
     * True only when the target has a rich-text render target that reports PDF. A null rich-text
     * target counts as not PDF.
     */
    protected final boolean isPdf(final @NotNull HtmlBuilderTarget target) {
        RichTextRenderTarget richTextTarget = target.richTextRenderTarget();
        if (richTextTarget != null && richTextTarget.isPdf()) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public T withRevisionIcon(final boolean showRevisionIcons) {
        withRevisionIcon = showRevisionIcons;
        return (T) this;
    }

    @Override
    @NotNull
    public T withRevisionIcon() {
        return withRevisionIcon(true);
    }

}
