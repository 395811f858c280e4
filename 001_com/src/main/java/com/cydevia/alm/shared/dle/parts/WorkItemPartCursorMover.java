/*
 * Moves the caret to the start or end of a work item part by asking the cursor fixer for a
 * position and setting it as the event context's HTML range.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.PartCursorMover;

import org.jetbrains.annotations.NotNull;

public class WorkItemPartCursorMover implements PartCursorMover {

    @NotNull
    protected final DleEventContext context;

    @NotNull
    protected final PartCursorFixer fixer;

    public WorkItemPartCursorMover(@NotNull DleEventContext context, @NotNull PartCursorFixer fixer) {
        this.context = context;
        this.fixer = fixer;
    }

    @Override
    public final void toStart() {
        context.setHtmlRange(fixer.atStart().toRange());
    }

    @Override
    public final void toEnd() {
        context.setHtmlRange(fixer.atEnd().toRange());
    }

    /**
     * Subclasses can override this; by default the caret goes to the end of the part.
     */
    public void toPositionAfterMarking() {
        toEnd();
    }

}
