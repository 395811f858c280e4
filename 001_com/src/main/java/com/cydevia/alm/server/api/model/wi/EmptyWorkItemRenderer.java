/*
 * A WorkItemRenderer whose htmlTo writes nothing, although every option setter stores its flag and
 * returns this for chaining. The superclass receives the work item's requested revision, or null
 * when no work item is given.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmptyWorkItemRenderer extends ModelObjectRenderer<WorkItemRenderer> implements WorkItemRenderer {
    protected final WorkItem workItem;
    /**
     * htmlTo here ignores these flags; because they are protected, subclasses can read them.
     */
    protected boolean withTitle;
    protected boolean wrapTitle = true;
    protected boolean withDecoration = true;
    /**
     * Starts at -1; only withTruncatedTitle changes it.
     */
    protected int maxTitleLength = -1;

    public EmptyWorkItemRenderer(@NotNull UiContext uiContext, @Nullable WorkItem workItem) {
        super(uiContext, workItem != null ? workItem.getReference().requestedRevision() : null);
        this.workItem = workItem;
    }

    @Override
    @NotNull
    public EmptyWorkItemRenderer withTitle(boolean bool) {
        // Returns the concrete type, unlike the other setters, so a caller holding an
        // EmptyWorkItemRenderer keeps that type after chaining.
        this.withTitle = bool;
        return this;
    }

    @Override
    @NotNull
    public WorkItemRenderer withTitle() {
        return withTitle(true);
    }

    @Override
    @NotNull
    public WorkItemRenderer wrapTitle() {
        return wrapTitle(true);
    }

    @Override
    @NotNull
    public WorkItemRenderer wrapTitle(boolean bool) {
        this.wrapTitle = bool;
        return this;
    }

    @Override
    @NotNull
    public WorkItemRenderer withDecoration(boolean bool) {
        this.withDecoration = bool;
        return this;
    }

    @Override
    @NotNull
    public WorkItemRenderer withDecoration() {
        return withDecoration(true);
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder to) {
        // do nothing
    }

    @Override
    @NotNull
    public WorkItemRenderer withTruncatedTitle(int length) {
        this.maxTitleLength = length;
        // Setting a length also turns the title on, so withTruncatedTitle(20) alone leaves
        // withTitle true and maxTitleLength at 20.
        withTitle();
        return this;
    }
}
