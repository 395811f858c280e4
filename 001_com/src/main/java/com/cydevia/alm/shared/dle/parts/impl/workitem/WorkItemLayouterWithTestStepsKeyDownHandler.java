/*
 * Dispatches keystrokes for parts that have test steps. Before the usual dispatch, changing keys
 * are swallowed when the selection overlaps the test-steps range and the user may not edit test
 * steps. Delete is swallowed when a collapsed cursor sits at the end of the title. Subclasses
 * supply the test-steps range, and the layouter provides the title check.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;

import org.jetbrains.annotations.NotNull;

/**
 * This class dispatches keystrokes for WI-like part layouters having testSteps.
 */
public abstract class WorkItemLayouterWithTestStepsKeyDownHandler<T extends WorkItemLayouterTitleAndSomething> extends WorkItemLayouterKeyDownHandler {
    @NotNull
    protected WorkItemPart part;
    @NotNull
    protected T layouter;

    public WorkItemLayouterWithTestStepsKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull WorkItemPart part, @NotNull DleModel model, @NotNull T layouter) {
        super(event, selectedRange, part, model);
        this.part = part;
        this.layouter = layouter;
    }

    @Override
    public boolean handle() {
        // A new work item is treated as editable without any permission lookup. For existing
        // items, the permission check uses the item's reference. Returning true skips the parent
        // handler, so no edit happens.
        boolean testStepsEditable = part.idHandler.isNew() ? true : model.getPermissions().isWITestStepsEditable(part.idHandler.getWorkItemReference());

        if (CommonPartKeyDownHandler.isChangingKey(event) && (selectedRange.intersect(getTestStepsRange()) != null) && !testStepsEditable) {
            return true;
        }

        return super.handle();
    }

    @NotNull
    protected abstract HtmlRange getTestStepsRange();

    @Override
    protected boolean handleDelete() {
        // If the cursor is at the end of title - do nothing
        if (selectedRange.isCollapsed() && layouter.isCursorAtEndOfTitle(selectedRange.getStart())) {
            return true;
        }
        return super.handleDelete();
    }
}
